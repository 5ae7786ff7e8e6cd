/*
 * Stand-in for the GoldenGate Java adapter API: builds the meta-columns named in a template, a
 * comma-separated list of keywords, and resolves their values for an operation.
 */
package oracle.goldengate.datasource.metacolumn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.util.DateString;

public class ConfigurableMetaColumnFactory {

    private static final Map<String, MetaColumn.ValueType> KEYWORDS = new LinkedHashMap<>();

    static {
        KEYWORDS.put("${optype}", MetaColumn.ValueType.STRING);
        KEYWORDS.put("${position}", MetaColumn.ValueType.STRING);
        KEYWORDS.put("${timestamp}", MetaColumn.ValueType.STRING);
        KEYWORDS.put("${tablename}", MetaColumn.ValueType.STRING);
        KEYWORDS.put("${timestampmicro}", MetaColumn.ValueType.LONG);
        KEYWORDS.put("${alltokens}", MetaColumn.ValueType.MAP);
        KEYWORDS.put("${primarykeycolumns}", MetaColumn.ValueType.LIST);
    }

    private final List<MetaColumn> metaColumns = new ArrayList<>();
    private String insertOpKey;
    private String updateOpKey;
    private String deleteOpKey;
    private String truncateOpKey;

    public ConfigurableMetaColumnFactory(String template) throws MetaColumnException {
        if (template.trim().isEmpty()) {
            throw new MetaColumnException("The meta-columns template is empty.");
        }
        for (String keyword : template.split(",")) {
            String key = keyword.trim();
            MetaColumn.ValueType valueType = KEYWORDS.get(key);
            if (valueType == null) {
                throw new MetaColumnException("Unknown meta-column keyword [" + key + "]; the keywords are " + KEYWORDS.keySet() + ".");
            }
            metaColumns.add(new MetaColumn(key, valueType, null));
        }
    }

    public void setInsertOpKey(String insertOpKey) {
        this.insertOpKey = insertOpKey;
    }

    public void setUpdateOpKey(String updateOpKey) {
        this.updateOpKey = updateOpKey;
    }

    public void setDeleteOpKey(String deleteOpKey) {
        this.deleteOpKey = deleteOpKey;
    }

    public void setTruncateOpKey(String truncateOpKey) {
        this.truncateOpKey = truncateOpKey;
    }

    /** @return the configured meta-columns with no values, for schemas */
    public List<MetaColumn> getUnresolvedMetaColumns() {
        return metaColumns;
    }

    /**
     * @param op the operation
     * @param opType the type the operation is written as, which decides the op-type key
     * @return the configured meta-columns with their values for the operation
     */
    public List<MetaColumn> getMetaColumns(Op op, DsOperation.OpType opType) {
        List<MetaColumn> resolved = new ArrayList<>();
        for (MetaColumn col : metaColumns) {
            resolved.add(new MetaColumn(col.getKey(), col.getValueType(), resolve(col.getKey(), op, opType)));
        }
        return resolved;
    }

    private Object resolve(String key, Op op, DsOperation.OpType opType) {
        DsOperation operation = op.getOperation();
        switch (key) {
            case "${optype}":
                return getOpKey(opType);
            case "${position}":
                return operation.getPosition();
            case "${timestamp}":
                return operation.getTimestampAsString();
            case "${tablename}":
                return operation.getTableName().getOriginalName();
            case "${timestampmicro}":
                Instant instant = new DateString(operation.getTimestampAsString()).getInstant();
                return instant.getEpochSecond() * 1000000L + instant.getNano() / 1000;
            case "${alltokens}":
                Map<String, String> tokens = new LinkedHashMap<>();
                for (DsToken token : operation.getTokens().values()) {
                    tokens.put(token.getKey(), token.getValue());
                }
                return tokens;
            default: // ${primarykeycolumns}
                List<String> keys = new ArrayList<>();
                for (ColumnMetaData cMeta : op.getTableMeta().getColumnMetaData()) {
                    if (cMeta.isKeyCol()) {
                        keys.add(cMeta.getOriginalColumnName());
                    }
                }
                return keys;
        }
    }

    private String getOpKey(DsOperation.OpType opType) {
        if (opType.isInsert()) {
            return insertOpKey;
        } else if (opType.isUpdate()) {
            return updateOpKey;
        } else if (opType.isDelete()) {
            return deleteOpKey;
        } else if (opType.isTruncate()) {
            return truncateOpKey;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MetaColumn col : metaColumns) {
            if (sb.length() > 0) {
                sb.append(System.lineSeparator());
            }
            sb.append("  Meta-column [").append(col.getKey()).append("] of type [").append(col.getValueType()).append("]");
        }
        return sb.toString();
    }
}
