/*
 * Exercises the Avro row formatter's options by formatting single operations on the shared table
 * and decoding the binary records it writes. Each test gets a fresh formatter writing schemas into
 * a temporary directory, sets options before init, and reads records back with decode, which uses
 * the output's schema string as both writer and reader schema. Options covered are the JSON
 * encoding, the generic wrapper, isMissing fields and field mask, decimal, string and timestamp
 * mappings, and primary-key update handling.
 */
package oracle.goldengate.format.avro;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.ROW;
import static oracle.goldengate.format.Fixture.TS;
import static oracle.goldengate.format.Fixture.bytes;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroRowFormatterTest {

    /**
     * An image with only the key column, used as before for updates and as after for small
     * inserts.
     */
    private static final Map<String, String> KEYS = values("CUST_CODE", "WILL");

    @TempDir
    Path dir;

    /**
     * Leaves init to the caller, because options must be set before it.
     */
    private AvroRowFormatter formatter() {
        AvroRowFormatter f = new AvroRowFormatter();
        f.setSchemaDirectory(dir.toString());
        return f;
    }

    /** Decodes the Avro binary record with the schema the formatter generated. */
    static GenericRecord decode(String schema, byte[] data) throws IOException {
        Schema parsed = new Schema.Parser().parse(schema);
        GenericData model = new GenericData();
        // Without the decimal conversion, decimal logical-type fields would read as raw bytes
        // rather than BigDecimal.
        model.addLogicalTypeConversion(new Conversions.DecimalConversion());
        // Reader and writer schema are the same, so no schema resolution takes place; decoded
        // strings are Utf8, hence the toString calls in the tests.
        return new GenericDatumReader<GenericRecord>(parsed, parsed, model).read(null, DecoderFactory.get().binaryDecoder(data, null));
    }

    private static GenericRecord decode(NgBAOSFormattedData output, int index) throws IOException {
        // index selects one of several records, since a split primary-key update writes two.
        return decode(output.getSchemaString(), output.getByteArrayOutputStream(index).toByteArray());
    }

    @Test
    void writesARecordPerRowInAvroBinaryAndItsSchemaFile() throws Exception {
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(init(formatter()), op(DO_INSERT, values(), ROW));
        // The schema file is named after the table with .avsc and holds exactly the schema string
        // returned with the output.
        assertEquals(output.getSchemaString(), new String(Files.readAllBytes(dir.resolve("QASOURCE.TCUSTMER.avsc")), StandardCharsets.UTF_8));
        GenericRecord rec = decode(output, 0);
        assertEquals("QASOURCE.TCUSTMER", rec.get("table").toString());
        assertEquals("I", rec.get("op_type").toString());
        assertEquals(TS, rec.get("op_ts").toString());
        assertEquals(POS, rec.get("pos").toString());
        // primary_keys lists the key columns, and tokens is a map that prints as {R=AADP}.
        assertEquals("[CUST_CODE]", rec.get("primary_keys").toString());
        assertEquals("{R=AADP}", rec.get("tokens").toString());
        assertEquals("BG SOFTWARE", rec.get("NAME").toString());
        // By default the 32-bit ORDERS is a long and the scaled BALANCE a double.
        assertEquals(3L, rec.get("ORDERS"));
        assertEquals(1500.5, rec.get("BALANCE"));
        assertEquals(TS, rec.get("CREATED").toString());
        // PHOTO, a binary-subtype column, is written as Avro bytes rather than text.
        assertArrayEquals(new byte[] {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef}, ((ByteBuffer) rec.get("PHOTO")).array());
    }

    @Test
    void writesAvroJsonForAKafkaRestInstance() throws Exception {
        AvroRowFormatter f = formatter();
        f.setKafkaRestInstance(true);
        init(f);
        // With the REST-instance option the record is written in Avro's JSON encoding instead of
        // binary.
        String json = text(format(f, op(DO_INSERT, values(), KEYS)));
        assertTrue(json.startsWith("{\"table\":\"QASOURCE.TCUSTMER\",\"op_type\":\"I\""), json);
        // Optional fields are unions, so a present value is wrapped with its branch name while a
        // missing one is plain null.
        assertTrue(json.contains("\"CUST_CODE\":{\"string\":\"WILL\"},\"NAME\":null"), json);
    }

    @Test
    void wrapsRecordsInTheGenericWrapperMessage() throws Exception {
        AvroRowFormatter f = formatter();
        f.setWrapMessageInGenericAvroMessage("true");
        init(f);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(f, op(DO_INSERT, values(), KEYS));
        // The wrapper's schema is written to a fixed file name in the schema directory, not
        // returned with the output.
        String wrapperSchema = new String(Files.readAllBytes(dir.resolve("generic_wrapper.avsc")), StandardCharsets.UTF_8);
        GenericRecord wrapper = decode(wrapperSchema, output.getByteArrayOutputStream(0).toByteArray());
        assertEquals("QASOURCE.TCUSTMER", wrapper.get("table_name").toString());
        // The fingerprint identifies the row schema: it is the 64-bit parsing fingerprint of the
        // schema string the output carries.
        assertEquals(org.apache.avro.SchemaNormalization.parsingFingerprint64(new Schema.Parser().parse(output.getSchemaString())),
                wrapper.get("schema_fingerprint"));
        ByteBuffer payload = (ByteBuffer) wrapper.get("payload");
        // The payload bytes are the row record itself in Avro binary.
        assertEquals("WILL", decode(output.getSchemaString(), payload.array()).get("CUST_CODE").toString());
    }

    @Test
    void addsIsMissingFieldsAndAFieldMask() throws Exception {
        AvroRowFormatter f = formatter();
        f.setIncludeIsMissingFields(true);
        f.setIncludeFieldMask(true);
        init(f);
        // CUST_CODE is present with WILL, NAME is present with a null value, and the other four
        // columns have no after image.
        GenericRecord rec = decode((NgBAOSFormattedData) format(f, op(DO_UPDATE, KEYS, values("CUST_CODE", "WILL", "NAME", null))), 0);
        // A null value still counts as present, so NAME_isMissing is false, while ORDERS, with no
        // image at all, is missing.
        assertEquals(false, rec.get("CUST_CODE_isMissing"));
        assertEquals(false, rec.get("NAME_isMissing"));
        assertEquals(true, rec.get("ORDERS_isMissing"));
        assertNull(rec.get("NAME"));
        // One letter per column in table order: P for the two present columns CUST_CODE and NAME,
        // M for ORDERS, BALANCE, CREATED and PHOTO.
        assertEquals("PPMMMM", rec.get("field_mask").toString());
    }

    @Test
    void mapsNumbersAsDecimalLogicalTypesOrStrings() throws Exception {
        AvroRowFormatter decimal = formatter();
        decimal.setEnableDecimalLogicalType(true);
        init(decimal);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(decimal, op(DO_INSERT, values(), values("BALANCE", "1500.5")));
        GenericRecord rec = decode(output, 0);
        // BALANCE has scale 2, so 1500.5 is stored as 1500.50.
        assertEquals(new BigDecimal("1500.50"), rec.get("BALANCE"));
        // more fractional digits than the scale are rounded
        NgBAOSFormattedData rounded = (NgBAOSFormattedData) format(decimal, op(DO_INSERT, values(), values("BALANCE", "1500.505")));
        // Decoded with the first output's schema since the table is unchanged; 1500.505 is brought
        // to two digits as 1500.51.
        assertEquals(new BigDecimal("1500.51"), decode(output.getSchemaString(), rounded.getByteArrayOutputStream(0).toByteArray()).get("BALANCE"));

        AvroRowFormatter strings = formatter();
        strings.setMapLargeNumbersAsStrings(true);
        init(strings);
        rec = decode((NgBAOSFormattedData) format(strings, op(DO_INSERT, values(), values("BALANCE", "1500.50"))), 0);
        // With large numbers mapped as strings, BALANCE keeps its text, trailing zero included.
        assertEquals("1500.50", rec.get("BALANCE").toString());

        // A scale of 39 is refused at the setter.
        assertThrows(ConfigException.class, () -> formatter().setOracleNumberScale(39));
    }

    @Test
    void mapsDateTimesAsTimestampLogicalTypesWhenATimestampFormatIsConfigured() throws Exception {
        AvroRowFormatter unconfigured = formatter();
        unconfigured.setEnableTimestampLogicalType(true);
        init(unconfigured);
        // Enabling the timestamp logical type alone leaves CREATED as the original text.
        assertEquals(TS, decode((NgBAOSFormattedData) format(unconfigured, op(DO_INSERT, values(), ROW)), 0).get("CREATED").toString());

        // Sets the process-wide property that supplies the timestamp pattern; finally clears it so
        // later tests see the unconfigured behaviour.
        System.setProperty("gg.format.timestamp", "yyyy-MM-dd HH:mm:ss.SSSSSS");
        try {
            AvroRowFormatter f = formatter();
            f.setEnableTimestampLogicalType(true);
            init(f);
            GenericRecord rec = decode((NgBAOSFormattedData) format(f, op(DO_INSERT, values(), values("CREATED", "2015-11-05 18:45:36.123456"))), 0);
            // Now CREATED is a long count of microseconds, with the fraction .123456 as its last
            // six digits.
            assertEquals(1446749136123456L, rec.get("CREATED"));
        } finally {
            System.clearProperty("gg.format.timestamp");
        }
    }

    @Test
    void handlesPrimaryKeyUpdatesAsConfigured() throws Exception {
        // Without a primary-key update handling setting, formatting such an update fails.
        assertThrows(RuntimeException.class, () -> format(init(formatter()), op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL"))));

        AvroRowFormatter f = formatter();
        f.setPkUpdateHandling("delete-insert-increment-pos");
        init(f);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(f, op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL")));
        GenericRecord delete = decode(output, 0);
        GenericRecord insert = decode(output, 1);
        assertEquals("D", delete.get("op_type").toString());
        assertEquals("WILL", delete.get("CUST_CODE").toString());
        // The delete keeps the operation's position, ending 1444.
        assertEquals(POS, delete.get("pos").toString());
        assertEquals("I", insert.get("op_type").toString());
        assertEquals("BILL", insert.get("CUST_CODE").toString());
        // The insert's position is one higher, ending 1445.
        assertEquals("00000000000000001445", insert.get("pos").toString());

        // with meta-columns the position field is the one of ${position}
        AvroRowFormatter meta = formatter();
        // The template replaces the standard metadata fields, so the position is read from a field
        // named position rather than pos.
        meta.setMetaColumnsTemplate("${optype},${position}");
        meta.setPkUpdateHandling("delete-insert-increment-pos");
        init(meta);
        output = (NgBAOSFormattedData) format(meta, op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL")));
        // The inserted record's position field holds the incremented value.
        assertEquals("00000000000000001445", decode(output, 1).get("position").toString());
    }
}
