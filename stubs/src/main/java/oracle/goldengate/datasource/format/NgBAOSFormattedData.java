/*
 * Stand-in for the GoldenGate Java adapter API: formatted bytes, one ByteArrayOutputStream per
 * output index, with the schema they were written with.
 */
package oracle.goldengate.datasource.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import oracle.goldengate.format.NgFormattedData;

public class NgBAOSFormattedData implements NgFormattedData {

    private final boolean binary;
    private final Map<Integer, ByteArrayOutputStream> streams = new TreeMap<>();
    private Charset charset;
    private String schemaSuffix;
    private String schemaString;
    private String wrapperSchemaString;
    private long payloadSchemaFingerprint;

    public NgBAOSFormattedData() {
        this(false);
    }

    public NgBAOSFormattedData(boolean binary) {
        this.binary = binary;
    }

    public ByteArrayOutputStream getByteArrayOutputStream(int index) {
        return streams.computeIfAbsent(index, i -> new ByteArrayOutputStream());
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void setSchemaSuffix(String schemaSuffix) {
        this.schemaSuffix = schemaSuffix;
    }

    public void setSchemaString(String schemaString) {
        this.schemaString = schemaString;
    }

    /** @return the schema string the formatter handed on with this data, or null */
    public String getSchemaString() {
        return schemaString;
    }

    public void setWrapperSchemaString(String wrapperSchemaString) {
        this.wrapperSchemaString = wrapperSchemaString;
    }

    public void setPayloadSchemaFingerprint(long payloadSchemaFingerprint) {
        this.payloadSchemaFingerprint = payloadSchemaFingerprint;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (ByteArrayOutputStream baos : streams.values()) {
            baos.writeTo(out);
        }
    }
}
