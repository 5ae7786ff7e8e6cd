/*
 * Checks the row formatter that hands GenericRecord objects to the caller instead of bytes, one
 * record per row, with a primary-key update split into two records. records builds a fresh
 * formatter on each call with the given update handling, formats the single operation and returns
 * the objects.
 */
package oracle.goldengate.format.avro;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroHDFSRowFormatterTest {

    @TempDir
    Path dir;

    private List<Object> records(String pkUpdateHandling, DsOperation op) throws Exception {
        AvroHDFSRowFormatter f = new AvroHDFSRowFormatter();
        f.setSchemaDirectory(dir.toString());
        // Set before init, like the schema directory.
        f.setPkUpdateHandling(pkUpdateHandling);
        init(f);
        return ((NgObjectFormattedData) format(f, op)).getObjects();
    }

    @Test
    void handsOverTheAvroRecordsAsObjects() throws Exception {
        List<Object> records = records("abend", op(DO_INSERT, values(), values("CUST_CODE", "WILL", "ORDERS", "3")));
        assertEquals(1, records.size());
        GenericRecord rec = (GenericRecord) records.get(0);
        assertEquals("I", rec.get("op_type"));
        assertEquals("WILL", rec.get("CUST_CODE"));
        // ORDERS is a 32-bit column, yet it comes back as a long.
        assertEquals(3L, rec.get("ORDERS"));
    }

    @Test
    void splitsPrimaryKeyUpdatesIntoADeleteAndAnInsertAtTheNextPosition() throws Exception {
        // With delete-insert-increment-pos the update becomes a delete of WILL from before and an
        // insert of BILL from after.
        List<Object> records = records("delete-insert-increment-pos", op(DO_PK_UPDATE, values("CUST_CODE", "WILL"), values("CUST_CODE", "BILL")));
        assertEquals(2, records.size());
        GenericRecord delete = (GenericRecord) records.get(0);
        GenericRecord insert = (GenericRecord) records.get(1);
        assertEquals("D", delete.get("op_type"));
        // The delete keeps the operation's position, ending 1444, and the insert gets that plus
        // one, ending 1445, so the two records stay ordered.
        assertEquals(POS, delete.get("pos"));
        assertEquals("I", insert.get("op_type"));
        assertEquals("BILL", insert.get("CUST_CODE"));
        assertEquals("00000000000000001445", insert.get("pos"));
    }

    @Test
    void rejectsWrappingInTheGenericMessage() {
        // Wrapping is refused at the setter, as for the operation formatter.
        assertThrows(ConfigException.class, () -> new AvroHDFSRowFormatter().setWrapMessageInGenericAvroMessage("true"));
    }
}
