/*
 * Checks DelimitedTextFormatter's line layout: the op type, then the meta columns, then one field
 * for each table column, with separate text for null and missing values. The tests also cover the
 * three primary-key update handlings, writing meta columns after the values, quoting, escaping and
 * column names. Each test takes an uninitialised formatter from formatter(), changes its settings,
 * and calls Fixture.init before formatting.
 */
package oracle.goldengate.format.text;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_DELETE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_PK_UPDATE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_TRUNCATE;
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
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import oracle.goldengate.datasource.format.NgStringBuilderFormattedData;

import org.junit.jupiter.api.Test;

class DelimitedTextFormatterTest {

    /**
     * The meta fields that follow the op type: table, op timestamp, position and tokens. The
     * trailing | separates them from the first value.
     */
    private static final String META = "|QASOURCE.TCUSTMER|" + TS + "|" + POS + "|R=AADP|";
    private static final Map<String, String> KEYS = values("CUST_CODE", "WILL", "NAME", null);
    private static final Map<String, String> NEW_KEYS = values("CUST_CODE", "BILL", "NAME", "BG");

    /**
     * Returns the formatter uninitialised so that tests can change settings first. The current
     * timestamp is turned off so that the expected lines do not depend on when the test runs.
     */
    static DelimitedTextFormatter formatter() {
        DelimitedTextFormatter f = new DelimitedTextFormatter();
        f.setFieldDelimiter("|");
        f.setLineDelimiter("\n");
        f.setIncludeCurrentTimestamp("false");
        return f;
    }

    @Test
    void writesInsertsAfterDeletesBeforeAndTruncatesMissingValues() throws Exception {
        DelimitedTextFormatter f = init(formatter());
        // The binary PHOTO column is written as its base64 text.
        assertEquals("I" + META + "WILL|BG SOFTWARE|3|1500.50|" + TS + "|3q2+7w==\n", text(format(f, op(DO_INSERT, values(), ROW))));
        // A delete writes its before image. The null NAME becomes NULL, and the four columns with
        // no value become empty fields.
        assertEquals("D" + META + "WILL|NULL||||\n", text(format(f, op(DO_DELETE, KEYS, values()))));
        // A truncate has no values. After META's trailing |, the five delimiters separate six
        // empty fields, one for each column.
        assertEquals("T" + META + "|||||\n", text(format(f, op(DO_TRUNCATE, values(), values()))));
    }

    @Test
    void handlesPrimaryKeyUpdatesAsConfigured() throws Exception {
        DelimitedTextFormatter abend = formatter();
        // The setter and init accept a handling name that is not known, and the later format call
        // throws.
        abend.setPkUpdateHandling("no-such-handling");
        init(abend);
        assertThrows(RuntimeException.class, () -> format(abend, op(DO_PK_UPDATE, KEYS, NEW_KEYS)));

        DelimitedTextFormatter update = formatter();
        update.setPkUpdateHandling("update");
        init(update);
        assertEquals("U" + META + "BILL|BG||||\n", text(format(update, op(DO_PK_UPDATE, KEYS, NEW_KEYS))));

        DelimitedTextFormatter deleteInsert = formatter();
        deleteInsert.setPkUpdateHandling("delete-insert");
        init(deleteInsert);
        NgStringBuilderFormattedData output = (NgStringBuilderFormattedData) format(deleteInsert, op(DO_PK_UPDATE, KEYS, NEW_KEYS));
        // The delete half takes the before image, where NAME is NULL. The insert half takes the
        // after image.
        assertEquals("D" + META + "WILL|NULL||||\n", output.getStringBuilder(0).toString());
        assertEquals("I" + META + "BILL|BG||||\n", output.getStringBuilder(1).toString());
    }

    @Test
    void writesMetadataAfterTheValues() throws Exception {
        DelimitedTextFormatter f = formatter();
        f.setWriteMetaColumnsBeforeColumnValues(false);
        init(f);
        // With the meta columns after the values, a delimiter and U follow the last value. The
        // trailing | of META is dropped, so the line ends with the tokens field.
        assertEquals("BILL|BG||||" + "|U" + META.substring(0, META.length() - 1) + "\n",
                text(format(f, op(DO_UPDATE, KEYS, NEW_KEYS))));

        DelimitedTextFormatter multi = formatter();
        // A two-character delimiter with escaping off. The expected line is the one above with
        // every | replaced by ~~.
        multi.setFieldDelimiter("~~");
        multi.setDisableEscaping(true);
        multi.setWriteMetaColumnsBeforeColumnValues(false);
        init(multi);
        assertEquals("BILL~~BG~~~~~~~~" + "~~U" + META.substring(0, META.length() - 1).replace("|", "~~") + "\n",
                text(format(multi, op(DO_UPDATE, KEYS, NEW_KEYS))));
    }

    @Test
    void writesNamesQuotesAndNullAndMissingRepresentations() throws Exception {
        DelimitedTextFormatter f = formatter();
        f.setIncludeMetaColumnNames("true");
        f.setIncludeColumnNames("true");
        f.setIncludeTableName("false");
        f.setIncludeOpTimestamp("false");
        f.setIncludePosition("false");
        f.setWrapStringsInQuotes(true);
        // The quote character is given inside CDATA[...], and the output wraps the names and
        // string values in single quotes. The null and missing texts are written unquoted.
        f.setQuoteCharacter("CDATA[']");
        f.setNullValueRepresentation("<null>");
        f.setMissingValueRepresentation("<missing>");
        init(f);
        assertEquals("'op_type'|'D'|'tokens'|'R=AADP'|'CUST_CODE'|'WILL'|'NAME'|<null>|'ORDERS'|<missing>|"
                + "'BALANCE'|<missing>|'CREATED'|<missing>|'PHOTO'|<missing>\n", text(format(f, op(DO_DELETE, KEYS, values()))));
    }

    @Test
    void escapesDelimitersUnlessEscapingIsDisabled() throws Exception {
        Map<String, String> row = values("CUST_CODE", "A|B=C,D\\E", "ORDERS", "7", "BALANCE", "1.50");
        // numbers are not quoted, strings are
        assertEquals("\"R=AADP\"|\"A\\|B\\=C\\,D\\\\E\"||7|1.50||\n", text(format(valuesOnly(false), op(DO_INSERT, values(), row))));
        // The escaped line above puts a backslash before each |, =, comma and backslash in the
        // column value but leaves the = in the tokens field as it is. With escaping off, the
        // column value is written as given.
        assertEquals("\"R=AADP\"|\"A|B=C,D\\E\"||7|1.50||\n", text(format(valuesOnly(true), op(DO_INSERT, values(), row))));
    }

    /**
     * Leaves the tokens field as the only meta column. The current timestamp is already off in
     * formatter().
     */
    private static DelimitedTextFormatter valuesOnly(boolean disableEscaping) {
        DelimitedTextFormatter f = formatter();
        f.setIncludeOpType("false");
        f.setIncludeTableName("false");
        f.setIncludeOpTimestamp("false");
        f.setIncludePosition("false");
        f.setWrapStringsInQuotes(true);
        f.setDisableEscaping(disableEscaping);
        return init(f);
    }

    @Test
    void groupsColumnNamesBeforeTheValues() throws Exception {
        DelimitedTextFormatter f = formatter();
        // With grouping on, all six column names come first and then the six values, after the
        // meta fields.
        f.setIncludeGroupCols(true);
        f.setIncludeColumnNames("true");
        init(f);
        assertEquals("I" + META + "CUST_CODE|NAME|ORDERS|BALANCE|CREATED|PHOTO|BILL|BG||||\n",
                text(format(f, op(DO_INSERT, values(), NEW_KEYS))));
    }
}
