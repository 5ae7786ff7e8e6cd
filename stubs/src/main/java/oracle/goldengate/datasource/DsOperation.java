/*
 * Stand-in for the GoldenGate Java adapter API: a captured operation on a table.
 */
package oracle.goldengate.datasource;

import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableName;

public class DsOperation {

    public enum OpType {
        DO_INSERT, DO_UPDATE, DO_PK_UPDATE, DO_DELETE, DO_TRUNCATE, DO_CREATE, DO_ALTER, DO_DROP;

        public boolean isInsert() {
            return this == DO_INSERT;
        }

        /** @return true for an update, a primary-key update included */
        public boolean isUpdate() {
            return this == DO_UPDATE || this == DO_PK_UPDATE;
        }

        public boolean isPkUpdate() {
            return this == DO_PK_UPDATE;
        }

        public boolean isDelete() {
            return this == DO_DELETE;
        }

        public boolean isTruncate() {
            return this == DO_TRUNCATE;
        }
    }

    private final OpType operationType;
    private final TableName tableName;
    private final String timestamp;
    private final GGTranID tranID;
    private final Map<String, DsToken> tokens;
    private final List<DsColumn> columns;

    /**
     * @param tokens the tokens in input order
     * @param columns one per table column, in column order
     */
    public DsOperation(OpType operationType, TableName tableName, String timestamp, GGTranID tranID,
                       Map<String, DsToken> tokens, List<DsColumn> columns) {
        this.operationType = operationType;
        this.tableName = tableName;
        this.timestamp = timestamp;
        this.tranID = tranID;
        this.tokens = tokens;
        this.columns = columns;
    }

    public OpType getOperationType() {
        return operationType;
    }

    public TableName getTableName() {
        return tableName;
    }

    public String getTimestampAsString() {
        return timestamp;
    }

    public GGTranID getTranID() {
        return tranID;
    }

    public String getPosition() {
        return tranID.toString();
    }

    public Map<String, DsToken> getTokens() {
        return tokens;
    }

    public boolean getIncludeTokens() {
        return !tokens.isEmpty();
    }

    public List<DsColumn> getColumns() {
        return columns;
    }
}
