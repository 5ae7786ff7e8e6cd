/*
 * Stand-in for the GoldenGate Java adapter API: a table's name, SCHEMA.TABLE or CATALOG.SCHEMA.TABLE.
 */
package oracle.goldengate.datasource.meta;

public class TableName {

    private final String name;
    private final String[] parts;

    public TableName(String name) {
        this.name = name;
        this.parts = name.split("\\.");
    }

    public String getOriginalName() {
        return name;
    }

    public String getOriginalShortName() {
        return parts[parts.length - 1];
    }

    public boolean hasCatalogName() {
        return parts.length > 2;
    }

    public String getOriginalCatalogName() {
        return hasCatalogName() ? parts[0] : null;
    }

    public boolean hasSchemaName() {
        return parts.length > 1;
    }

    public String getOriginalSchemaName() {
        return hasSchemaName() ? parts[parts.length - 2] : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
