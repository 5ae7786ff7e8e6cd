/*
 * Checks that JsonRowFormatter turns one operation into one JSON object and writes a schema file
 * for each table into the schema directory. The object holds the column values next to metadata
 * fields such as op_type. Each test builds a formatter with the formatter helper, formats an
 * operation built by Fixture.op, and parses the text with JsonOpFormatterTest.json, or with read
 * when the output is split in two. Primary-key updates are tested under three handling names:
 * abend, update and delete-insert.
 */
package oracle.goldengate.format.json;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_DELETE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.format.Fixture.ROW;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.values;
import static oracle.goldengate.format.json.JsonOpFormatterTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.util.GGException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonRowFormatterTest {

    /**
     * The before image for the primary-key update tests, so the key changes from WILL to BILL.
     */
    private static final Map<String, String> KEYS = values("CUST_CODE", "WILL");

    /**
     * JUnit gives each test its own empty directory, so a schema file written in one test cannot
     * satisfy another test's check.
     */
    @TempDir
    Path dir;

    /**
     * The schema directory and the handling name are set before Fixture.init, so they are in place
     * when the formatter is initialised.
     */
    private JsonRowFormatter formatter(String pkUpdateHandling) {
        JsonRowFormatter f = new JsonRowFormatter();
        f.setSchemaDirectory(dir.toString());
        f.setPkUpdateHandling(pkUpdateHandling);
        return init(f);
    }

    @Test
    void writesOneObjectOfValuesPerRowAndItsSchemaFile() throws Exception {
        JsonObject json = json(format(formatter("abend"), op(DO_INSERT, values(), ROW)));
        assertEquals("I", json.getString("op_type"));
        assertEquals("WILL", json.getString("CUST_CODE"));
        // longValueExact throws unless the number is exactly integral, so ORDERS must come out as
        // a whole number, not just as a value near 3.
        assertEquals(3L, json.getJsonNumber("ORDERS").longValueExact());

        // The schema file is named after the schema and table with a .schema.json suffix. Its
        // required list names only the five metadata fields, so column properties such as PHOTO
        // are allowed but not required.
        JsonObject schema = Json.createReader(new FileReader(dir.resolve("QASOURCE.TCUSTMER.schema.json").toFile())).readObject();
        assertTrue(schema.getJsonObject("properties").containsKey("PHOTO"));
        assertEquals("[\"table\",\"op_type\",\"op_ts\",\"current_ts\",\"pos\"]", schema.getJsonArray("required").toString());
    }

    @Test
    void handlesPrimaryKeyUpdatesAsConfigured() throws Exception {
        // Under abend, a key change fails with GGException.
        assertThrows(GGException.class, () -> format(formatter("abend"), op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL"))));

        // Under update, the primary-key update comes out as one U record that carries the after
        // value of the key.
        JsonObject update = json(format(formatter("update"), op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL"))));
        assertEquals("U", update.getString("op_type"));
        assertEquals("BILL", update.getString("CUST_CODE"));

        NgBAOSFormattedData output = (NgBAOSFormattedData) format(formatter("delete-insert"), op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL")));
        JsonObject delete = read(output, 0);
        JsonObject insert = read(output, 1);
        assertEquals("D", delete.getString("op_type"));
        assertEquals("WILL", delete.getString("CUST_CODE"));
        assertEquals("I", insert.getString("op_type"));
        assertEquals("BILL", insert.getString("CUST_CODE"));
    }

    @Test
    void writesDeletesAsBeforeValues() throws Exception {
        // A delete takes its values from the before image. A null NAME is written as a JSON null,
        // not left out.
        JsonObject json = json(format(formatter("abend"), op(DO_DELETE, values("CUST_CODE", "WILL", "NAME", null), values())));
        assertEquals("D", json.getString("op_type"));
        assertEquals("WILL", json.getString("CUST_CODE"));
        assertTrue(json.isNull("NAME"));
    }

    /**
     * Decodes the stream at index as UTF-8 and parses it as a single JSON object.
     */
    private static JsonObject read(NgBAOSFormattedData output, int index) {
        String text = new String(output.getByteArrayOutputStream(index).toByteArray(), StandardCharsets.UTF_8);
        return Json.createReader(new StringReader(text)).readObject();
    }
}
