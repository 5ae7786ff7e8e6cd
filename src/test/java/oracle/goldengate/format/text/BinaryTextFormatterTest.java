/*
 * Checks the length-prefixed record layout of BinaryTextFormatter. A record starts with its
 * length. Each meta column and each column follows as a marker, where P is present, N is null and
 * M is missing, and a present value carries its own length prefix. In text mode the record length
 * has four digits and each value length has two. The legacy and binary-length options change this
 * layout and are set on the formatter that the helper returns. Expected strings are built around
 * the fixture's position POS, which takes a value length of 20.
 */
package oracle.goldengate.format.text;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_TRUNCATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.TABLE;
import static oracle.goldengate.format.Fixture.bytes;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;

import org.junit.jupiter.api.Test;

class BinaryTextFormatterTest {

    /**
     * Both key columns are given, NAME as null, so an N marker appears between the key value and
     * the four M markers of the columns with no value.
     */
    private static final Map<String, String> KEYS = values("CUST_CODE", "WILL", "NAME", null);

    /**
     * Sets UTF-8, the meta column template and the primary-key handling, then initialises the
     * formatter.
     */
    private static BinaryTextFormatter formatter(String metaColumnsTemplate, String pkUpdateHandling) {
        BinaryTextFormatter f = new BinaryTextFormatter();
        f.setEncoding("UTF-8");
        f.setMetaColumnsTemplate(metaColumnsTemplate);
        f.setPkUpdateHandling(pkUpdateHandling);
        return init(f);
    }

    /**
     * Reads stream index of a split result as UTF-8 text.
     */
    private static String text(NgBAOSFormattedData output, int index) {
        return new String(output.getByteArrayOutputStream(index).toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void prefixesRecordsAndFieldsWithLengthsAndMarksNullMissingAndPresentValues() throws Exception {
        BinaryTextFormatter f = formatter("${optype},${position}", "abend");
        // The record length of 39 counts everything after it: P01I (4), P20 plus POS (23), P04WILL
        // (7), N (1) and MMMM (4).
        assertEquals("0039P01IP20" + POS + "P04WILLNMMMM", new String(bytes(format(f, op(DO_INSERT, values(), KEYS))), StandardCharsets.UTF_8));

        BinaryTextFormatter legacy = formatter("${optype}", "abend");
        legacy.setLegacyFormat(true);
        legacy.setBinaryLengthMode(true);
        legacy.setPresentValue("+");
        assertArrayEquals(new byte[] {0, 0, 0, 15, 0, 1, 'I', '+', 0, 4, 'W', 'I', 'L', 'L', 'N', 'M', 'M', 'M', 'M'},
                bytes(format(legacy, op(DO_INSERT, values(), KEYS))));
    }

    @Test
    void handlesPrimaryKeyUpdatesAsConfigured() throws Exception {
        // Under abend, a primary-key update throws.
        assertThrows(RuntimeException.class, () -> format(formatter("${optype}", "abend"), op(DO_PK_UPDATE, KEYS, KEYS)));

        NgBAOSFormattedData output = (NgBAOSFormattedData) format(formatter("${optype},${position}", "delete-insert"),
                op(DO_PK_UPDATE, KEYS, values("CUST_CODE", "BILL")));
        // each half carries the key of the type it is written as, and its own record length
        assertEquals("0039P01DP20" + POS + "P04WILLNMMMM", text(output, 0));
        assertEquals("0039P01IP20" + POS + "P04BILLNMMMM", text(output, 1));
    }

    @Test
    void writesTruncatesAsTheirMetaColumnsOnce() throws Exception {
        // A truncate writes only its meta columns, with no column markers, so the length is the 4
        // characters of P01T.
        assertEquals("0004P01T", new String(bytes(format(formatter("${optype}", "abend"), op(DO_TRUNCATE, values(), values()))), StandardCharsets.UTF_8));
    }

    @Test
    void writesANullMetaColumnValueAsANullOrEmptyField() throws Exception {
        // A DsOperation built with a null timestamp and no tokens, reusing the fixture's columns.
        DsOperation noTimestamp = new DsOperation(DO_INSERT, TABLE.getTableName(), null, GGTranID.getID(0, 1444),
                Collections.emptyMap(), op(DO_INSERT, values(), KEYS).getColumns());
        // Outside legacy mode, the null timestamp becomes an N marker: P01I (4), N (1), P04WILL
        // (7), then NMMMM (5) gives 17.
        assertEquals("0017P01INP04WILLNMMMM", new String(bytes(format(formatter("${optype},${timestamp}", "abend"), noTimestamp)), StandardCharsets.UTF_8));

        BinaryTextFormatter legacy = formatter("${timestamp},${optype}", "abend");
        legacy.setLegacyFormat(true);
        // In legacy mode the null timestamp becomes an empty field with length 00, and meta values
        // have no marker: 00 (2), 01I (3), P04WILL (7), NMMMM (5) gives 17.
        assertEquals("00170001IP04WILLNMMMM", new String(bytes(format(legacy, noTimestamp)), StandardCharsets.UTF_8));
    }

    @Test
    void refusesLengthsWiderThanTheirPrefix() throws Exception {
        // A 100-character value. Two length digits reach only 99, so it cannot be written.
        String hundred = new String(new char[100]).replace('\0', 'X');
        assertEquals("The Binary Text Formatter cannot write the length [100] in a text length of [2] characters.", assertThrows(RuntimeException.class,
                () -> format(formatter("${optype}", "abend"), op(DO_INSERT, values(), values("CUST_CODE", hundred)))).getMessage());

        BinaryTextFormatter binary = formatter("${optype}", "abend");
        binary.setBinaryLengthMode(true);
        // 65536 is one more than the largest value two bytes can hold, 65535.
        String large = new String(new char[65536]).replace('\0', 'X');
        assertEquals("The Binary Text Formatter cannot write the length [65536] in a binary length of [2] bytes.", assertThrows(RuntimeException.class,
                () -> format(binary, op(DO_INSERT, values(), values("CUST_CODE", large)))).getMessage());
    }
}
