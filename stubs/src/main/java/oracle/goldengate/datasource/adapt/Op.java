/*
 * Stand-in for the GoldenGate Java adapter API: an operation as the meta-column factory and
 * templates see it, with its table's definition.
 */
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;

public class Op {

    private final DsOperation operation;
    private final TableMetaData tableMeta;

    public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration conf) {
        this.operation = operation;
        this.tableMeta = tableMeta;
    }

    public DsOperation getOperation() {
        return operation;
    }

    public TableMetaData getTableMeta() {
        return tableMeta;
    }
}
