/*
 * Checks that DelimitedTextOpFormatter writes the same meta fields as the row formatter and then
 * two fields for each column, the before value followed by the after value. It can also move the
 * meta fields to the end of the line using a multi-character delimiter.
 */
package oracle.goldengate.format.text;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.TS;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DelimitedTextOpFormatterTest {

    @Test
    void writesTheBeforeAndAfterValueOfEveryColumn() throws Exception {
        DelimitedTextOpFormatter f = new DelimitedTextOpFormatter();
        f.setFieldDelimiter("|");
        f.setLineDelimiter("\n");
        f.setIncludeCurrentTimestamp("false");
        init(f);
        // The pairs are WILL|BILL, NULL|BG, an empty before with 1 as the after value for ORDERS,
        // and then empty pairs for BALANCE, CREATED and PHOTO.
        assertEquals("U|QASOURCE.TCUSTMER|" + TS + "|" + POS + "|R=AADP|WILL|BILL|NULL|BG||1||||||\n",
                text(format(f, op(DO_UPDATE, values("CUST_CODE", "WILL", "NAME", null), values("CUST_CODE", "BILL", "NAME", "BG", "ORDERS", "1")))));
    }

    @Test
    void writesMetadataAfterTheValuesWithAMultiCharacterDelimiter() throws Exception {
        DelimitedTextOpFormatter f = new DelimitedTextOpFormatter();
        f.setFieldDelimiter("~~");
        f.setLineDelimiter("\n");
        f.setIncludeCurrentTimestamp("false");
        f.setDisableEscaping(true);
        f.setWriteMetaColumnsBeforeColumnValues(false);
        init(f);
        // Only CUST_CODE has images, so each of the other five columns gives an empty before field
        // and an empty after field. The op type and the meta fields follow them, and the line ends
        // with the tokens field.
        assertEquals("WILL~~BILL~~~~~~~~~~~~~~~~~~~~~~U~~QASOURCE.TCUSTMER~~" + TS + "~~" + POS + "~~R=AADP\n",
                text(format(f, op(DO_UPDATE, values("CUST_CODE", "WILL"), values("CUST_CODE", "BILL")))));
    }
}
