/*
 * Checks the meta-column template shared by the formatters. Its keywords replace the standard
 * metadata fields in delimited text, JSON and Avro output, and they set the field types in
 * generated schemas. An unknown keyword makes init fail.
 */
package oracle.goldengate.format.generic;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.TS;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.format.avro.AvroRowFormatter;
import oracle.goldengate.format.json.JsonRowFormatter;
import oracle.goldengate.format.text.DelimitedTextFormatter;
import oracle.goldengate.util.GGException;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractNgFormatterTest {

    /**
     * Every keyword covered here, in the order its fields appear before the column values.
     */
    private static final String ALL = "${optype},${position},${timestamp},${tablename},${timestampmicro},${alltokens},${primarykeycolumns}";

    @TempDir
    Path dir;

    @Test
    void metaColumnsReplaceTheStandardMetadataFields() throws Exception {
        DelimitedTextFormatter f = new DelimitedTextFormatter();
        f.setMetaColumnsTemplate(ALL);
        f.setFieldDelimiter("|");
        f.setLineDelimiter("\n");
        f.setPkUpdateHandling("delete-insert");
        f.setDeleteOpKey("del");
        init(f);
        // The metadata after the op type: position, timestamp, table name, timestamp in
        // microseconds, tokens as name=value, and key column names, each closed by the delimiter
        // so the column values follow directly.
        String meta = "|" + POS + "|" + TS + "|QASOURCE.TCUSTMER|1446749136000000|R=AADP|CUST_CODE|";
        // The update with delete-insert becomes two lines, the delete using the configured key del
        // and the insert the letter I; WILL or BILL is followed by five empty fields for the
        // columns without an image.
        assertEquals("del" + meta + "WILL|||||\n" + "I" + meta + "BILL|||||\n",
                text(format(f, op(DO_PK_UPDATE, values("CUST_CODE", "WILL"), values("CUST_CODE", "BILL")))));
    }

    @Test
    void metaColumnsMakeTheSchemaFields() throws Exception {
        JsonRowFormatter json = new JsonRowFormatter();
        json.setMetaColumnsTemplate(ALL);
        json.setSchemaDirectory(dir.toString());
        init(json);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(json, op(DO_INSERT, values(), values("CUST_CODE", "WILL")));
        JsonObject properties = Json.createReader(new StringReader(output.getSchemaString())).readObject().getJsonObject("properties");
        // In the JSON schema timestampmicro is an integer and primarykeycolumns an array.
        assertEquals("integer", properties.getJsonObject("timestampmicro").getString("type"));
        assertEquals("array", properties.getJsonObject("primarykeycolumns").getString("type"));
        JsonObject row = Json.createReader(new StringReader(new String(output.getByteArrayOutputStream(0).toByteArray(), "UTF-8"))).readObject();
        // alltokens becomes an object mapping token names to values.
        assertEquals("{\"R\":\"AADP\"}", row.getJsonObject("alltokens").toString());
        assertEquals("I", row.getString("optype"));

        AvroRowFormatter avro = new AvroRowFormatter();
        avro.setMetaColumnsTemplate("${optype},${timestampmicro}");
        avro.setSchemaDirectory(dir.toString());
        init(avro);
        output = (NgBAOSFormattedData) format(avro, op(DO_INSERT, values(), values("CUST_CODE", "WILL")));
        Schema schema = new Schema.Parser().parse(output.getSchemaString());
        // In Avro, timestampmicro is a union whose second branch carries the timestamp-micros
        // logical type.
        assertEquals("timestamp-micros", schema.getField("timestampmicro").schema().getTypes().get(1).getLogicalType().getName());
        // With a template in place the standard op_type field is not generated.
        assertEquals(null, schema.getField("op_type"));
    }

    @Test
    void rejectsAnUnknownMetaColumnKeyword() {
        DelimitedTextFormatter f = new DelimitedTextFormatter();
        f.setMetaColumnsTemplate("${optype},${nosuchkeyword}");
        // The keyword is checked only at init, not by the setter.
        assertThrows(GGException.class, () -> init(f));
    }
}
