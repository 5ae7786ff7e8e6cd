/*
 * Checks that formatters which cache a per-table schema or field description rebuild it after the
 * table changes, either through a DDL operation or a metadata-changed event. Each test formats an
 * insert once so the cache is filled, makes the change, and formats again. Regeneration shows
 * either as a non-null schema string in the output or as new lines logged to standard error.
 */
package oracle.goldengate.format;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_ALTER;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.format.Fixture.TABLE;
import static oracle.goldengate.format.Fixture.column;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.log;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.table;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType.GGSubType;
import oracle.goldengate.datasource.meta.DsType.GGType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.avro.AvroRowFormatter;
import oracle.goldengate.format.json.JsonOpFormatter;
import oracle.goldengate.format.text.BinaryTextFormatter;
import oracle.goldengate.format.text.DelimitedTextFormatter;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaRefreshTest {

    @TempDir
    Path dir;

    /**
     * Copies TABLE's columns and adds EMAIL last; table then renumbers them, so EMAIL gets index 6
     * under the same table name.
     */
    private static TableMetaData withEmail() {
        List<ColumnMetaData> cols = new ArrayList<>(TABLE.getColumnMetaData());
        cols.add(column("EMAIL", GGType.GG_ASCII_V, GGSubType.GG_SUBTYPE_DEFAULT, 0, false));
        return table(cols.toArray(new ColumnMetaData[0]));
    }

    @Test
    void aTableDdlMakesTheJsonSchemaRegenerate() throws Exception {
        JsonOpFormatter f = new JsonOpFormatter();
        f.setSchemaDirectory(dir.toString());
        init(f);
        // The first format for the table generates the schema and returns it with the output.
        assertNotNull(((NgBAOSFormattedData) format(f, op(DO_INSERT, values(), values()))).getSchemaString());
        // A second format for the unchanged table returns no schema string.
        assertNull(((NgBAOSFormattedData) format(f, op(DO_INSERT, values(), values()))).getSchemaString());
        // An ALTER on the same table name clears the cached schema, so the next insert returns one
        // again even though the columns passed are the same.
        f.ddlOperation(DO_ALTER, ObjectType.TABLE, "QASOURCE.TCUSTMER", "ALTER TABLE QASOURCE.TCUSTMER ADD EMAIL VARCHAR2(64)");
        assertNotNull(((NgBAOSFormattedData) format(f, op(DO_INSERT, values(), values()))).getSchemaString());
    }

    @Test
    void aNewTableDefinitionMakesTheAvroSchemaRegenerate() throws Exception {
        AvroRowFormatter f = new AvroRowFormatter();
        f.setSchemaDirectory(dir.toString());
        init(f);
        format(f, op(DO_INSERT, values(), values()));
        TableMetaData redefined = withEmail();
        // The event carries the new definition, and the schema built afterwards has an EMAIL
        // field, found by parsing it.
        f.metaDataChanged(new DsEvent(redefined), new DsMetaData());
        String schema = ((NgBAOSFormattedData) format(f, op(redefined, DO_INSERT, values(), values()), redefined)).getSchemaString();
        assertNotNull(new Schema.Parser().parse(schema).getField("EMAIL"));
    }

    @Test
    void aTableChangeMakesTheTextDescriptionsRegenerate() throws Exception {
        DelimitedTextFormatter text = init(new DelimitedTextFormatter());
        String logged = log(() -> {
            format(text, op(DO_INSERT, values(), values()));
            // Two inserts, but only one description is expected for them: the second reuses the
            // first.
            format(text, op(DO_INSERT, values(), values()));
            text.ddlOperation(DO_ALTER, ObjectType.TABLE, "QASOURCE.TCUSTMER", "ALTER TABLE");
            // After the ALTER the description is built again, now including EMAIL.
            format(text, op(withEmail(), DO_INSERT, values(), values()), withEmail());
        });
        // Splitting on the heading and subtracting one counts its occurrences: one for the first
        // insert and one after the ALTER.
        assertEquals(2, logged.split("Description of the delimited fields").length - 1);
        assertTrue(logged.contains("Field 13:  The value of column [EMAIL]."));

        BinaryTextFormatter binary = init(new BinaryTextFormatter());
        format(binary, op(DO_INSERT, values(), values()));
        // For the binary text formatter a metadata change removes the stored description and logs
        // that it did.
        assertTrue(log(() -> binary.metaDataChanged(new DsEvent(withEmail()), new DsMetaData()))
                .contains("Removing the description for table [QASOURCE.TCUSTMER]"));
    }
}
