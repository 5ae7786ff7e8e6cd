package oracle.goldengate.format.avro;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_DELETE;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroHDFSOperationFormatterTest {

    @TempDir
    Path dir;

    @Test
    void handsOverTheOperationRecordAsAnObject() throws Exception {
        AvroHDFSOperationFormatter f = new AvroHDFSOperationFormatter();
        f.setSchemaDirectory(dir.toString());
        init(f);
        // Only the key is in before, and after is empty, as a delete has no after image.
        List<Object> records = ((NgObjectFormattedData) format(f, op(DO_DELETE, values("CUST_CODE", "WILL"), values()))).getObjects();
        assertEquals(1, records.size());
        GenericRecord rec = (GenericRecord) records.get(0);
        // Values compare as Java strings directly because the record is never encoded and decoded.
        assertEquals("D", rec.get("op_type"));
        assertEquals("WILL", ((GenericRecord) rec.get("before")).get("CUST_CODE"));
        // With no after image the after field is null rather than a record of null fields.
        assertNull(rec.get("after"));
    }

    @Test
    void rejectsWrappingInTheGenericMessage() {
        // The setter itself throws, before any init.
        assertThrows(ConfigException.class, () -> new AvroHDFSOperationFormatter().setWrapMessageInGenericAvroMessage("true"));
    }
}
