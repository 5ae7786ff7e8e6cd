/*
 * Stand-in for the GoldenGate Java adapter API: a transaction and its operations.
 */
package oracle.goldengate.datasource;

import java.util.List;

public class DsTransaction {

    private final String xid;
    private final List<DsOperation> operations;

    public DsTransaction(String xid, List<DsOperation> operations) {
        this.xid = xid;
        this.operations = operations;
    }

    public String getXid() {
        return xid;
    }

    public List<DsOperation> getOperations() {
        return operations;
    }
}
