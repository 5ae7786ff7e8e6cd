/*
 * Stand-in for the GoldenGate Java adapter API: formatted objects, such as Avro records, with the
 * schema they were built with.
 */
package oracle.goldengate.datasource.format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.format.NgFormattedData;

import org.apache.avro.Schema;

public class NgObjectFormattedData implements NgFormattedData {

    private final Charset charset;
    private final List<Object> objects = new ArrayList<>();
    private String schemaSuffix;
    private String schemaString;
    private Schema schema;

    public NgObjectFormattedData(Charset charset) {
        this.charset = charset;
    }

    public void setSchemaSuffix(String schemaSuffix) {
        this.schemaSuffix = schemaSuffix;
    }

    public void setSchemaString(String schemaString) {
        this.schemaString = schemaString;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /** Adds the object, unless it is null. */
    public void setObject(Object object) {
        if (object != null) {
            objects.add(object);
        }
    }

    public List<Object> getObjects() {
        return objects;
    }

    /** Writes each object's text on a line of its own. */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (Object object : objects) {
            out.write((object + System.lineSeparator()).getBytes(charset));
        }
    }
}
