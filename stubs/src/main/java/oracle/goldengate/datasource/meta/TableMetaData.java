/*
 * Stand-in for the GoldenGate Java adapter API: a table's definition, its columns in column order.
 */
package oracle.goldengate.datasource.meta;

import java.util.List;

public class TableMetaData {

    private final TableName tableName;
    private final List<ColumnMetaData> columns;

    public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public TableName getTableName() {
        return tableName;
    }

    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }

    public ColumnMetaData getColumnMetaData(int index) {
        return columns.get(index);
    }
}
