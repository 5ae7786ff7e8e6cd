/*
 * Checks that SequenceFileFormatter writes a delimited line like the row formatter but with no
 * line delimiter. Setting a line delimiter only logs that it will be ignored.
 */
package oracle.goldengate.format.text;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.log;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SequenceFileFormatterTest {

    @Test
    void writesDelimitedTextWithoutALineDelimiter() throws Exception {
        SequenceFileFormatter f = new SequenceFileFormatter();
        f.setFieldDelimiter("|");
        f.setIncludeOpTimestamp("false");
        f.setIncludeCurrentTimestamp("false");
        f.setIncludePosition("false");
        // Fixture.log returns what is logged while the setter runs.
        assertTrue(log(() -> f.setLineDelimiter("\n")).contains("\"linedelimiter\" will be ignored"));
        init(f);
        // The line holds the op type, table, tokens and WILL, then five empty fields for the other
        // columns. There is no newline after the last field.
        assertEquals("I|QASOURCE.TCUSTMER|R=AADP|WILL|||||", text(format(f, op(DO_INSERT, values(), values("CUST_CODE", "WILL")))));
    }
}
