/*
 * Stand-in for the GoldenGate Java adapter API: a table column's definition.
 */
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {

    private final String name;
    private final int index;
    private final DsType dataType;
    private final boolean keyCol;

    public ColumnMetaData(String name, int index, DsType dataType, boolean keyCol) {
        this.name = name;
        this.index = index;
        this.dataType = dataType;
        this.keyCol = keyCol;
    }

    public String getOriginalColumnName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public DsType getDataType() {
        return dataType;
    }

    public boolean isKeyCol() {
        return keyCol;
    }
}
