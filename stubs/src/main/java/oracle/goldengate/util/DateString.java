/*
 * Stand-in for the GoldenGate Java adapter API: a date-time value read with the pattern of the
 * gg.format.timestamp system property.
 */
package oracle.goldengate.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DateString {

    private static final String FORMAT_PROPERTY = "gg.format.timestamp";
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    private final Instant instant;

    /**
     * Reads the value with the configured pattern (or the default one) as UTC.
     * @param value the date-time value
     */
    public DateString(String value) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(System.getProperty(FORMAT_PROPERTY, DEFAULT_FORMAT));
        this.instant = LocalDateTime.parse(value, formatter).toInstant(ZoneOffset.UTC);
    }

    public static boolean isFormatterConfigured() {
        return System.getProperty(FORMAT_PROPERTY) != null;
    }

    public Instant getInstant() {
        return instant;
    }
}
