/*
 * Checks that VelocityTemplateFormatter renders a template file for each operation. The template
 * reads transaction-level values ($xid, $startpos, $numops), and the test calls beginTx before
 * formatOp. The constructor takes the template path. A path to op.txt, which the test never
 * writes, is refused with ConfigException.
 */
package oracle.goldengate.format.velocity;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.TABLE;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityTemplateFormatterTest {

    @TempDir
    Path dir;

    @Test
    void appliesTheTemplateToEachOperationWithTheTransactionContext() throws Exception {
        Path template = dir.resolve("op.vm");
        // In $!col.after.value, the ! is Velocity's quiet reference: a column with no after image
        // renders as nothing instead of the reference text.
        Files.write(template, ("$xid $startpos $numops $operation.operationType $operation.tableName:"
                + "#foreach($col in $operation.columns) $!col.after.value#end").getBytes(StandardCharsets.UTF_8));
        VelocityTemplateFormatter f = init(new VelocityTemplateFormatter(template.toString()));
        DsOperation op = op(DO_INSERT, values(), values("CUST_CODE", "WILL", "NAME", "BG"));
        // The transaction id 0.1.2 is rendered by $xid. With one operation, $numops is 1.
        DsTransaction tx = new DsTransaction("0.1.2", Collections.singletonList(op));
        f.beginTx(tx, new DsMetaData(), f.createNgFormattedData());
        NgFormattedData output = f.createNgFormattedData();
        f.formatOp(tx, op, TABLE, output);
        // $startpos renders as the operation's position POS. The loop writes a space before each
        // column's value, so the four columns with no after value leave four trailing spaces.
        assertEquals("0.1.2 " + POS + " 1 DO_INSERT QASOURCE.TCUSTMER: WILL BG    ", text(output));
    }

    @Test
    void rejectsATemplateThatIsNotVelocity() {
        // op.txt is never created, so this only shows that this path makes the constructor throw
        // ConfigException.
        assertThrows(ConfigException.class, () -> new VelocityTemplateFormatter(dir.resolve("op.txt").toString()));
    }
}
