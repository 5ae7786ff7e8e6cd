/*
 * Stand-in for the GoldenGate Java adapter API: a transaction as templates see it.
 */
package oracle.goldengate.datasource.adapt;

import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;

public class Tx {

    private final DsTransaction transaction;

    public Tx(DsTransaction transaction, DsMetaData meta, DsConfiguration conf) {
        this.transaction = transaction;
    }

    public String getXid() {
        return transaction.getXid();
    }

    /** @return the position of the transaction's first operation */
    public String getPosition() {
        return getStartPos();
    }

    public String getStartPos() {
        return transaction.getOperations().get(0).getPosition();
    }

    public String getEndPos() {
        List<DsOperation> operations = transaction.getOperations();
        return operations.get(operations.size() - 1).getPosition();
    }
}
