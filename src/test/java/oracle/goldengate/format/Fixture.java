/*
 * Gives the formatter tests one shared six-column table, a full row for it, and helpers that turn
 * name-to-value maps into operations and push one operation at a time through a formatter. A test
 * builds a formatter, calls init, then format, and reads the result back with bytes or text.
 * Schema and description changes are exercised by building a second table with table and passing
 * it to both op and format. Every operation carries the same timestamp, transaction ID and token,
 * so tests can assert those fields against TS and POS.
 */
package oracle.goldengate.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.DsType.GGSubType;
import oracle.goldengate.datasource.meta.DsType.GGType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Builds tables and operations with the adapter stand-in's classes and drives a formatter the way the
 * adapter does.
 */
public final class Fixture {

    /**
     * Operation timestamp given to every DsOperation built by op; tests compare op_ts and
     * date-time columns against it.
     */
    public static final String TS = "2015-11-05 18:45:36.000000";
    /**
     * The position text the tests expect formatters to write for the transaction ID built in op; a
     * position incremented by one reads 00000000000000001445.
     */
    public static final String POS = "00000000000000001444";

    /** The table QASOURCE.TCUSTMER: CUST_CODE (key), NAME, ORDERS, BALANCE (10,2), CREATED, PHOTO (binary). */
    public static final TableMetaData TABLE = table(
            column("CUST_CODE", GGType.GG_ASCII_V, GGSubType.GG_SUBTYPE_DEFAULT, 0, true),
            column("NAME", GGType.GG_ASCII_V, GGSubType.GG_SUBTYPE_DEFAULT, 0, false),
            column("ORDERS", GGType.GG_32BIT_S, GGSubType.GG_SUBTYPE_DEFAULT, 0, false),
            column("BALANCE", GGType.GG_ASCII_V, GGSubType.GG_SUBTYPE_FIXED_PREC, 2, false),
            column("CREATED", GGType.GG_DATETIME, GGSubType.GG_SUBTYPE_DEFAULT, 0, false),
            column("PHOTO", GGType.GG_ASCII_V, GGSubType.GG_SUBTYPE_BINARY, 0, false));

    /** A full row of TABLE. */
    public static final Map<String, String> ROW = values("CUST_CODE", "WILL", "NAME", "BG SOFTWARE", "ORDERS", "3",
            "BALANCE", "1500.50", "CREATED", TS, "PHOTO", "3q2+7w==");

    private Fixture() {
    }

    public static ColumnMetaData column(String name, GGType type, GGSubType subType, int scale, boolean key) {
        // The index -1 is only provisional: table rebuilds each column with its list position, so
        // columns made here should go through table before use.
        return new ColumnMetaData(name, -1, new DsType(type, subType, 10, scale), key);
    }

    public static TableMetaData table(ColumnMetaData... cols) {
        List<ColumnMetaData> indexed = new ArrayList<>();
        for (ColumnMetaData c : cols) {
            // Copies each column with indexed.size() as its index, so the first column gets 0 and
            // the sixth gets 5, keeping name, type and key flag.
            indexed.add(new ColumnMetaData(c.getOriginalColumnName(), indexed.size(), c.getDataType(), c.isKeyCol()));
        }
        // Every table built here has the same name, so a redefinition made with this method looks
        // to a formatter like a change to the same table.
        return new TableMetaData(new TableName("QASOURCE.TCUSTMER"), indexed);
    }

    /** @return the names and values, in order; a null value is a null image */
    public static Map<String, String> values(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads pairs, so an odd argument count fails with ArrayIndexOutOfBoundsException; a
        // repeated name keeps its first position but its last value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /** An operation on TABLE carrying the token R=AADP; a column left out of before or after has no image there. */
    public static DsOperation op(DsOperation.OpType type, Map<String, String> before, Map<String, String> after) {
        return op(TABLE, type, before, after);
    }

    public static DsOperation op(TableMetaData table, DsOperation.OpType type, Map<String, String> before, Map<String, String> after) {
        List<DsColumn> cols = new ArrayList<>();
        // Walks the table's columns in order, so the column list lines up by index with the
        // metadata whatever order the maps were built in.
        for (ColumnMetaData c : table.getColumnMetaData()) {
            // Only the binary subtype marks an image as binary; in TABLE that is PHOTO alone.
            boolean binary = c.getDataType().getGGDataSubType() == GGSubType.GG_SUBTYPE_BINARY;
            cols.add(new DsColumn(image(before, c, binary), image(after, c, binary)));
        }
        Map<String, DsToken> tokens = Collections.singletonMap("R", new DsToken("R", "AADP"));
        // Fixed transaction ID; the position the tests expect from it is POS.
        return new DsOperation(type, table.getTableName(), TS, GGTranID.getID(0, 1444), tokens, cols);
    }

    private static DsColumn image(Map<String, String> values, ColumnMetaData c, boolean binary) {
        // Tells a missing column (a null DsColumn, no image) apart from a present null (a DsColumn
        // holding null), which formatters treat differently, for example in isMissing fields and
        // omitted nulls.
        return values.containsKey(c.getOriginalColumnName()) ? new DsColumn(values.get(c.getOriginalColumnName()), binary) : null;
    }

    public static <F extends NgFormatter> F init(F formatter) {
        // Initialises with an empty configuration and empty metadata, so settings come from the
        // setters called on the formatter beforehand.
        formatter.init(new DsConfiguration(new Properties()), new DsMetaData());
        return formatter;
    }

    /** Formats the operation on TABLE in a transaction of its own. */
    public static NgFormattedData format(NgFormatter formatter, DsOperation op) throws Exception {
        return format(formatter, op, TABLE);
    }

    public static NgFormattedData format(NgFormatter formatter, DsOperation op, TableMetaData table) throws Exception {
        // Each call gets fresh output, so nothing from an earlier call is mixed into the result.
        NgFormattedData output = formatter.createNgFormattedData();
        // Wraps the single operation in a transaction of its own and passes the table metadata
        // explicitly, so a table other than TABLE can be formatted.
        formatter.formatOp(new DsTransaction("0.1.2", Arrays.asList(op)), op, table, output);
        return output;
    }

    public static byte[] bytes(NgFormattedData output) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.writeTo(out);
        return out.toByteArray();
    }

    public static String text(NgFormattedData output) throws IOException {
        return new String(bytes(output), StandardCharsets.UTF_8);
    }

    /** Runs the action and returns what it logged to standard error. */
    public static String log(ThrowingRunnable action) throws Exception {
        // Keeps the current stream so finally can restore it even when the action throws; anything
        // other threads write to standard error meanwhile is captured too.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer before it is read.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString("UTF-8");
    }

    /**
     * Lets lambdas passed to log throw checked exceptions, such as those from format.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
