/*
 * Stand-in for the GoldenGate Java adapter API: the tables the adapter knows, by name.
 */
package oracle.goldengate.datasource.meta;

import java.util.HashMap;
import java.util.Map;

public class DsMetaData {

    private final Map<String, TableMetaData> tables = new HashMap<>();

    public TableMetaData getTableMetaData(String name) {
        return tables.get(name);
    }

    /** @return the definition it replaces, or null for a new table */
    public TableMetaData setTableMetaData(TableMetaData tableMeta) {
        return tables.put(tableMeta.getTableName().getOriginalName(), tableMeta);
    }
}
