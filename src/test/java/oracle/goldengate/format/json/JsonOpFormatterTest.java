package oracle.goldengate.format.json;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.ROW;
import static oracle.goldengate.format.Fixture.TS;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.format.NgFormattedData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonOpFormatterTest {

    @TempDir
    Path dir;

    private JsonOpFormatter formatter() {
        JsonOpFormatter f = new JsonOpFormatter();
        f.setSchemaDirectory(dir.toString());
        return f;
    }

    static JsonObject json(NgFormattedData output) throws Exception {
        // Parses the whole output as one JSON object, so it suits outputs holding a single
        // operation.
        return Json.createReader(new StringReader(text(output))).readObject();
    }

    @Test
    void writesOperationsWithMetadataTypedValuesAndAVersionedSchemaFile() throws Exception {
        JsonOpFormatter f = formatter();
        f.setIncludePrimaryKeys(true);
        // Versioning writes an extra schema file whose name adds an underscore and suffix after
        // the table name.
        f.setVersionSchemas(true);
        init(f);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(f, op(DO_INSERT, values(), ROW));
        JsonObject json = json(output);
        assertEquals("QASOURCE.TCUSTMER", json.getString("table"));
        assertEquals("I", json.getString("op_type"));
        assertEquals(TS, json.getString("op_ts"));
        // current_ts is the formatting time, so only its date-time separator is checked.
        assertTrue(json.getString("current_ts").contains("T"));
        assertEquals(POS, json.getString("pos"));
        assertEquals("[\"CUST_CODE\"]", json.getJsonArray("primary_keys").toString());
        assertEquals("AADP", json.getJsonObject("tokens").getString("R"));
        JsonObject after = json.getJsonObject("after");
        assertEquals("BG SOFTWARE", after.getString("NAME"));
        assertEquals(3L, after.getJsonNumber("ORDERS").longValueExact());
        // ORDERS and BALANCE are JSON numbers, and BALANCE keeps the scale of its text, 1500.50.
        assertEquals(new BigDecimal("1500.50"), after.getJsonNumber("BALANCE").bigDecimalValue());
        // The binary PHOTO value stays as the text it was given.
        assertEquals("3q2+7w==", after.getString("PHOTO"));
        // The insert has no before images, so no before object is written.
        assertFalse(json.containsKey("before"));

        String schema = new String(Files.readAllBytes(dir.resolve("QASOURCE.TCUSTMER.schema.json")), StandardCharsets.UTF_8);
        assertEquals(schema, output.getSchemaString());
        JsonObject row = Json.createReader(new StringReader(schema)).readObject().getJsonObject("definitions").getJsonObject("row");
        // Column types in the schema allow null, since any column may lack a value.
        assertEquals("[\"integer\",\"null\"]", row.getJsonObject("properties").getJsonObject("ORDERS").get("type").toString());
        File[] versioned = dir.toFile().listFiles((d, name) -> name.startsWith("QASOURCE.TCUSTMER_") && name.endsWith(".schema.json"));
        // Exactly one versioned copy exists beside the plain schema file.
        assertEquals(1, versioned.length);
    }

    @Test
    void flattensBeforeAndAfterIntoFieldsAndMapsAllColumnsAsStrings() throws Exception {
        JsonOpFormatter f = formatter();
        f.setFlatten(true);
        f.setFlattenDelimiter("_");
        f.setTreatAllColumnsAsStrings(true);
        init(f);
        // Flattening with _ turns the CUST_CODE of before into before_CUST_CODE, and likewise for
        // after.
        JsonObject json = json(format(f, op(DO_UPDATE, values("CUST_CODE", "WILL"), values("CUST_CODE", "BILL", "ORDERS", "4"))));
        assertEquals("WILL", json.getString("before_CUST_CODE"));
        assertEquals("BILL", json.getString("after_CUST_CODE"));
        // With all columns mapped as strings, ORDERS is the text 4 rather than a number.
        assertEquals("4", json.getString("after_ORDERS"));
        // before has no ORDERS image, so no field is written for it.
        assertFalse(json.containsKey("before_ORDERS"));
    }

    @Test
    void omitsNullValuesAsConfigured() throws Exception {
        JsonOpFormatter keep = formatter();
        keep.setGenerateSchema(false);
        init(keep);
        // By default a present null is written as JSON null in both images.
        JsonObject json = json(format(keep, op(DO_UPDATE, values("NAME", null), values("NAME", null))));
        assertTrue(json.getJsonObject("before").isNull("NAME"));
        assertTrue(json.getJsonObject("after").isNull("NAME"));

        JsonOpFormatter omit = formatter();
        omit.setGenerateSchema(false);
        omit.setOmitNullValues(true);
        init(omit);
        // With nulls omitted every null field is dropped: after keeps nothing, and before keeps
        // only NAME.
        json = json(format(omit, op(DO_UPDATE, values("NAME", "BG", "ORDERS", null), values("NAME", null, "ORDERS", null))));
        assertEquals("{}", json.getJsonObject("after").toString());
        assertFalse(json.getJsonObject("before").containsKey("ORDERS"));

        // a null that replaces a value is kept
        omit.setOmitNullValuesSpecialUpdateHandling(true);
        json = json(format(omit, op(DO_UPDATE, values("NAME", "BG", "ORDERS", null), values("NAME", null, "ORDERS", null))));
        assertEquals("{\"NAME\":null}", json.getJsonObject("after").toString());
    }
}
