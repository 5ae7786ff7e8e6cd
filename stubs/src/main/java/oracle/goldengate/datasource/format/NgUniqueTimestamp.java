/*
 * Stand-in for the GoldenGate Java adapter API: current timestamps, unique within the JVM.
 */
package oracle.goldengate.datasource.format;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class NgUniqueTimestamp {

    private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private static long lastMicros = 0;

    private NgUniqueTimestamp() {
    }

    /**
     * @param iso8601 true for a 'T' between date and time, else a space
     * @return the current local time to the microsecond, later than the one returned before
     */
    public static synchronized String generateUniqueTimestamp(boolean iso8601) {
        long micros = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
        lastMicros = Math.max(micros, lastMicros + 1);
        Instant instant = Instant.EPOCH.plus(lastMicros, ChronoUnit.MICROS);
        LocalDateTime time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return (iso8601 ? ISO8601 : PLAIN).format(time);
    }
}
