/*
 * Stand-in for the GoldenGate Java adapter API: helpers shared by the formatters.
 */
package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.ObjectType;

public final class NgUtil {

    private static final String CDATA_START = "CDATA[";
    private static final String CDATA_END = "]";

    private NgUtil() {
    }

    /**
     * @param value a configured value, such as CDATA[\n]
     * @return the value inside CDATA[...], or the value unchanged
     */
    public static String unwrapCData(String value) {
        if (value != null && value.startsWith(CDATA_START) && value.endsWith(CDATA_END)) {
            return value.substring(CDATA_START.length(), value.length() - CDATA_END.length());
        }
        return value;
    }

    /** @return true for a DDL that creates, alters or drops a table */
    public static boolean ddlOperationRequiresSchemaChange(DsOperation.OpType opType, ObjectType objectType) {
        return objectType == ObjectType.TABLE
                && (opType == DsOperation.OpType.DO_CREATE || opType == DsOperation.OpType.DO_ALTER
                    || opType == DsOperation.OpType.DO_DROP);
    }
}
