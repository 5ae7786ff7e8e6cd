/*
 * Stand-in for the GoldenGate Java adapter API: an operation's column, holding a before and an
 * after image, each itself a DsColumn, or null where that image is missing.
 */
package oracle.goldengate.datasource;

import java.util.Base64;

import oracle.goldengate.util.DateString;

public class DsColumn {

    private final String value;
    private final boolean binary;
    private final boolean image;
    private final DsColumn before;
    private final DsColumn after;

    /**
     * An image of a column.
     * @param value the value as a string, null for a null value; binary values are base64 text
     * @param binary true for a column of subtype GG_SUBTYPE_BINARY
     */
    public DsColumn(String value, boolean binary) {
        this.value = value;
        this.binary = binary;
        this.image = true;
        this.before = null;
        this.after = null;
    }

    /**
     * An operation's column.
     * @param before the before image, null where it is missing
     * @param after the after image, null where it is missing
     */
    public DsColumn(DsColumn before, DsColumn after) {
        this.value = null;
        this.binary = false;
        this.image = false;
        this.before = before;
        this.after = after;
    }

    public DsColumn getBefore() {
        return before;
    }

    public DsColumn getAfter() {
        return after;
    }

    public String getValue() {
        return value;
    }

    public boolean isValueNull() {
        return value == null;
    }

    public boolean hasBinaryValue() {
        return binary;
    }

    public byte[] getBinary() {
        return Base64.getDecoder().decode(value);
    }

    /** @return true for an operation's column with neither image */
    public boolean isMissing() {
        return !image && before == null && after == null;
    }

    public DateString getTimestamp() {
        return new DateString(value);
    }
}
