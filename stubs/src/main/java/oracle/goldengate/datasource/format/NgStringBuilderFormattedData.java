/*
 * Stand-in for the GoldenGate Java adapter API: formatted text, one StringBuilder per output index.
 */
package oracle.goldengate.datasource.format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import oracle.goldengate.format.NgFormattedData;

public class NgStringBuilderFormattedData implements NgFormattedData {

    private final Charset charset;
    private final Map<Integer, StringBuilder> builders = new TreeMap<>();
    private String schemaSuffix;

    public NgStringBuilderFormattedData(Charset charset) {
        this.charset = charset;
    }

    public StringBuilder getStringBuilder(int index) {
        return builders.computeIfAbsent(index, i -> new StringBuilder());
    }

    public void setSchemaSuffix(String schemaSuffix) {
        this.schemaSuffix = schemaSuffix;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (StringBuilder sb : builders.values()) {
            out.write(sb.toString().getBytes(charset));
        }
    }
}
