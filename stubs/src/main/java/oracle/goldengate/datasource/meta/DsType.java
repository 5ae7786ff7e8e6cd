/*
 * Stand-in for the GoldenGate Java adapter API: a column's data type.
 */
package oracle.goldengate.datasource.meta;

public class DsType {

    /** The GoldenGate data types the formatters tell apart. */
    public enum GGType {
        GG_16BIT_S, GG_16BIT_U, GG_32BIT_S, GG_32BIT_U, GG_64BIT_S, GG_64BIT_U,
        GG_ASCII_F, GG_ASCII_V, GG_DATETIME, GG_DATETIME_V,
        GG_DEC_LSE, GG_DEC_LSS, GG_DEC_PACKED, GG_DEC_TSE, GG_DEC_TSS, GG_DEC_U,
        GG_DOUBLE, GG_DOUBLE_F, GG_DOUBLE_V, GG_IEEE_DOUBLE, GG_IEEE_REAL, GG_REAL
    }

    public enum GGSubType {
        GG_SUBTYPE_DEFAULT, GG_SUBTYPE_FLOAT, GG_SUBTYPE_FIXED_PREC, GG_SUBTYPE_BINARY
    }

    private final GGType type;
    private final GGSubType subType;
    private final long precision;
    private final int scale;

    public DsType(GGType type, GGSubType subType, long precision, int scale) {
        this.type = type;
        this.subType = subType;
        this.precision = precision;
        this.scale = scale;
    }

    public GGType getGGDataType() {
        return type;
    }

    public GGSubType getGGDataSubType() {
        return subType;
    }

    public long getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
