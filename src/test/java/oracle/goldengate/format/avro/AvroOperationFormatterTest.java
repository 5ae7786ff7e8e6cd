/*
 * Checks that the Avro operation formatter writes one binary record per operation, with before and
 * after nested as column records. The record is decoded with AvroRowFormatterTest.decode and the
 * schema the output carries.
 */
package oracle.goldengate.format.avro;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_UPDATE;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.values;
import static oracle.goldengate.format.avro.AvroRowFormatterTest.decode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroOperationFormatterTest {

    @TempDir
    Path dir;

    @Test
    void writesARecordWithBeforeAndAfterColumnRecords() throws Exception {
        AvroOperationFormatter f = new AvroOperationFormatter();
        f.setSchemaDirectory(dir.toString());
        init(f);
        NgBAOSFormattedData output = (NgBAOSFormattedData) format(f,
                op(DO_UPDATE, values("CUST_CODE", "WILL", "ORDERS", "3"), values("CUST_CODE", "WILL", "ORDERS", "4")));
        GenericRecord rec = decode(output.getSchemaString(), output.getByteArrayOutputStream(0).toByteArray());
        // Strings decode as Avro Utf8, hence toString before comparing.
        assertEquals("U", rec.get("op_type").toString());
        GenericRecord before = (GenericRecord) rec.get("before");
        GenericRecord after = (GenericRecord) rec.get("after");
        // ORDERS is 3 before and 4 after, both as longs.
        assertEquals(3L, before.get("ORDERS"));
        assertEquals(4L, after.get("ORDERS"));
        assertEquals("WILL", after.get("CUST_CODE").toString());
        // NAME has no image in after, so its field is null.
        assertNull(after.get("NAME"));
    }
}
