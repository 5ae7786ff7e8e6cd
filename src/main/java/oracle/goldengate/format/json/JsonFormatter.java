/*
 * Builds JSON output for replicated operations: the setters fill a shared config, and protected
 * helpers write operation metadata and column values into a JsonObjectBuilder supplied by the
 * caller. Column values become JSON numbers, strings or nulls depending on their data type and the
 * null-handling options. The JSON provider and writer factory are created lazily and then cached,
 * so options read while creating them are fixed after first use. Transaction begin and end write
 * nothing. DDL and metadata events are forwarded to jsonSchemaGenerator, which must be assigned
 * before either event arrives.
 */
package oracle.goldengate.format.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriterFactory;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonGenerator;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.format.NgUniqueTimestamp;
import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.generic.AbstractNgFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonFormatter extends AbstractNgFormatter {
    private static final Logger logger = LoggerFactory.getLogger(JsonFormatter.class);

    /**
     * Created on the first getJsonProvider call and reused for every object and array builder this
     * class makes.
     */
    private JsonProvider jsonProvider = null;
    /**
     * Built once by getJsonWriterFactory, which reads the pretty-print option only at that moment.
     */
    private JsonWriterFactory writerFactory = null;
    
    /**
     * Stays null unless assigned elsewhere, yet ddlOperation and metaDataChanged call it without a
     * check.
     */
    protected JsonSchemaGenerator jsonSchemaGenerator = null;
    /**
     * Every setter below writes into this object, and the formatting methods read it on each call.
     */
    protected JsonFormatterConfig config = new JsonFormatterConfig();
    
    public JsonFormatter() {
    }

    /**
     * Has no effect once getJsonWriterFactory has cached its factory.
     */
    public void setPrettyPrint(boolean pretty) {
        config.setPrettyPrint(pretty);
    }    

    public void setJsonDelimiter(String delim) {
        config.setJsonDelimiter(delim);
    }
    
    public void setGenerateSchema(boolean genSchema) {
        config.setGenerateSchema(genSchema);
    }
    
    public void setSchemaDirectory(String dir) {
        config.setSchemaDirectory(dir);
    }
    
    public void setEncoding(String enc) {
        config.setEncoding(enc);
    }
    
    public void setTreatAllColumnsAsStrings(boolean allColumnsAsStrings) {
        config.setTreatAllColumnsAsStrings(allColumnsAsStrings);
    }
    
    public void setIso8601Format(boolean iso8601) {
        config.setIso8601Format(iso8601);
    }
    
    public void setVersionSchemas(boolean versionSchemas) {
        config.setVersionSchemas(versionSchemas);
    }
    
    public void setIncludeTableName(boolean include) {
        config.setIncludeTableName(include);
    }

    public void setIncludeOpType(boolean include) {
        config.setIncludeOpType(include);
    }

    public void setIncludeOpTimestamp(boolean include) {
        config.setIncludeOpTimestamp(include);
    }

    public void setIncludeCurrentTimestamp(boolean include) {
        config.setIncludeCurrentTimestamp(include);
    }

    public void setIncludePosition(boolean include) {
        config.setIncludePosition(include);
    }
    
    public void setIncludePrimaryKeys(boolean includePKs) {
        config.setIncludePrimaryKeys(includePKs);
    }
    
    public void setOmitNullValues(boolean omitNulls) {
        config.setOmitNullValues(omitNulls);
    }
    
    public void setOmitNullValuesSpecialUpdateHandling(boolean special) {
        config.setOmitNullValuesSpecialUpdateHandling(special);
    }
    
    public NgFormattedData createNgFormattedData() {
        // The buffer's charset comes from config, so setEncoding must be called before this method
        // for the setting to apply.
        NgBAOSFormattedData formattedData = new NgBAOSFormattedData();
        formattedData.setCharset(config.getCharset());
        formattedData.setSchemaSuffix("schema.json");
 
        return formattedData;
    }
    
    @Override
    public void beginTx(DsTransaction dsTx, DsMetaData metaData,
            NgFormattedData ngFormattedData){
        /* no-op */
    }

    @Override
    public void endTx(DsTransaction dsTx, DsMetaData metaData,
            NgFormattedData ngFormattedData) {
        /* no-op */
    }
    
    protected void addJsonDelimiter(ByteArrayOutputStream baos) throws IOException {
        // A null or empty delimiter writes nothing, so records are concatenated with no separator.
        if (config.getJsonDelimiter() == null || config.getJsonDelimiter().isEmpty())
            return;
        
        // Without a configured charset, String.getBytes() uses the platform default encoding.
        if (config.getCharset() == null)
            baos.write(config.getJsonDelimiter().getBytes());
        else
            baos.write(config.getJsonDelimiter().getBytes(config.getCharset()));
    }
    
    protected void internalFormatOp(DsTransaction tx, DsOperation op, DsOperation.OpType opType, TableMetaData tableMeta, JsonObjectBuilder jsonBuilder, String operationKey) {
        // When meta columns are enabled, only those fields are written, and the early return below
        // skips table, op_type, op_ts, current_ts, pos, primary keys and tokens entirely.
        if (this.isMetaColumnsEnabled()) {
            List<MetaColumn> cols = getMetaColumns(op, tableMeta, opType);
            for (MetaColumn col : cols) {
                switch (col.getValueType()) {
                    case STRING:
                        // A null string becomes JSON null unless nulls are omitted, in which case
                        // the field is left out.
                        if (col.getValue() != null)
                            jsonBuilder.add(col.getFieldName(), (String) col.getValue());
                        else if (!config.getOmitNullValues())
                            jsonBuilder.addNull(col.getFieldName());
                        break;
                        
                    case LONG:
                        if (col.getValue() != null)
                            jsonBuilder.add(col.getFieldName(), (Long) col.getValue());
                        else if (!config.getOmitNullValues())
                            jsonBuilder.addNull(col.getFieldName());
                        break;
                        
                    case MAP:
                        // Each map entry becomes a string member of a nested object under the
                        // column's field name.
                        JsonObjectBuilder jsonMap = getJsonProvider().createObjectBuilder();
                        Map<String, String> map = (Map<String, String>) col.getValue();
                        for (String key : map.keySet()) {
                            String value = map.get(key);
                            jsonMap.add(key, value);
                        }
                        
                        jsonBuilder.add(col.getFieldName(), jsonMap);
                        break;
                        
                    case LIST:
                        // A null list drops the field entirely, even when null values are not
                        // being omitted.
                        if (col.getValue() != null) {
                            JsonArrayBuilder jsonArray = getJsonProvider().createArrayBuilder();
                            List<String> list = (List<String>) col.getValue();
                            for (String val : list) {
                                jsonArray.add(val);
                            }
                            
                            jsonBuilder.add(col.getFieldName(), jsonArray);
                        }   
                        break;
                }
            }
            
            return;
        }
        
        if (config.getIncludeTableName()) 
            jsonBuilder.add("table", op.getTableName().getOriginalName());

        if (config.getIncludeOpType())
            jsonBuilder.add("op_type", operationKey);

        if(config.getIncludeOpTimestamp())
            jsonBuilder.add("op_ts", op.getTimestampAsString());
        
        if (config.getIncludeCurrentTimestamp()) 
            jsonBuilder.add("current_ts", NgUniqueTimestamp.generateUniqueTimestamp(config.getIso8601Format()));

        if (config.getIncludePosition())
            jsonBuilder.add("pos", op.getPosition());
            
        // formatPrimaryKeys checks the include-primary-keys flag itself.
        formatPrimaryKeys(tableMeta, jsonBuilder);
        
        // Whether tokens are written is decided by the operation's own flag, not by config.
        if (op.getIncludeTokens())
            formatTokens(op, jsonBuilder);
    }
    
    protected void addOperationKey(DsOperation op, JsonObjectBuilder jsonBuilder) {
        // The key comes from the inherited insert, update, delete or truncate key; any other
        // operation type adds no op_type field.
        if (op.getOperationType().isInsert())
            jsonBuilder.add("op_type", insertOpKey);
        else if (op.getOperationType().isUpdate())
            jsonBuilder.add("op_type", updateOpKey);
        else if (op.getOperationType().isDelete())
            jsonBuilder.add("op_type", deleteOpKey);
        else if (op.getOperationType().isTruncate())
            jsonBuilder.add("op_type", truncateOpKey);
    }
    
    protected void formatUpdateColumn(DsColumn beforeCol, DsColumn afterCol, String colName, ColumnMetaData meta, JsonObjectBuilder jsonBuilder) {
        // A missing after image writes nothing. A null after value is written as JSON null when
        // nulls are kept; when nulls are omitted it is still written under special update handling
        // if the before image is missing or non-null. For example, a before value of "5" with a
        // null after value writes null, but a column that was null before and after is left out.
        if (afterCol == null)
            return;
        
        if (afterCol.isValueNull()) {
            if (!config.getOmitNullValues()) {
                jsonBuilder.addNull(colName);
            } else if (config.getOmitNullValuesSpecialUpdateHandling()) {
                if ((beforeCol == null) || (!beforeCol.isValueNull()))
                    jsonBuilder.addNull(colName);
            }
            
            return;
        }
        
        formatColumnValue(afterCol, colName, meta, jsonBuilder);
    }
    
    private void formatTokens(DsOperation op, JsonObjectBuilder jsonBuilder) {
        // Token keys and values are written as strings in a nested "tokens" object.
        JsonObjectBuilder jsonTokens = getJsonProvider().createObjectBuilder();
        for (DsToken token : op.getTokens().values()) {
            jsonTokens.add(token.getKey(), token.getValue());
        }
        
        jsonBuilder.add("tokens", jsonTokens);
    }
    
    private void formatPrimaryKeys(TableMetaData tableMeta, JsonObjectBuilder jsonBuilder) {
        if (!config.getIncludePrimaryKeys())
            return;
        
        // Key column names follow the table metadata order; a table without key columns yields an
        // empty array.
        JsonArrayBuilder jsonPrimaryKeys = getJsonProvider().createArrayBuilder();
        for (ColumnMetaData cmeta : tableMeta.getColumnMetaData()) {
            if (cmeta.isKeyCol()) {
                jsonPrimaryKeys.add(cmeta.getOriginalColumnName());
            }
        }

        jsonBuilder.add("primary_keys", jsonPrimaryKeys);
    }
    
    protected void formatColumn(DsColumn col, String colName, ColumnMetaData meta, JsonObjectBuilder jsonBuilder) {
        // A missing column is skipped altogether, while a column whose value is null follows the
        // omit-null rule below.
        if (col == null) return;
        
        if (col.isValueNull()) {
            if (!config.getOmitNullValues())
                jsonBuilder.addNull(colName);
            
            return;
        }
        
        formatColumnValue(col, colName, meta, jsonBuilder);
    }
    
    private void formatColumnValue(DsColumn col, String colName, ColumnMetaData meta, JsonObjectBuilder jsonBuilder) {
        // When this option is set, the type switch is bypassed and every value is written as its
        // string text.
        if (config.getTreatAllColumnsAsStrings()) {
            jsonBuilder.add(colName, col.getValue());
            return;
        }
        
        // Format the column according to the DsType.GGDataType type:
        switch (meta.getDataType().getGGDataType()) {
            case GG_ASCII_F:
            case GG_ASCII_V:
                // Float and fixed-precision text is parsed as a BigDecimal so its digits and scale
                // survive. For example, "12.50" is written as the number 12.50; other text stays a
                // string.
                if ((meta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT) || (meta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC)) {
                    BigDecimal bd = new BigDecimal(col.getValue());
                    jsonBuilder.add(colName, bd);
                } else
                    jsonBuilder.add(colName, col.getValue());
                
                break;
                
            case GG_DOUBLE_F:
            case GG_DOUBLE_V:
            case GG_DOUBLE:
            case GG_IEEE_DOUBLE:
                // Non-numeric text makes parseDouble throw NumberFormatException, which the caller
                // receives.
                double d = Double.parseDouble(col.getValue());
                jsonBuilder.add(colName, d);
                break;
                
            case GG_16BIT_S:
            case GG_16BIT_U:
            case GG_32BIT_S:
            case GG_32BIT_U:
            case GG_64BIT_S:
                // A scale above zero means the value carries fraction digits, so text such as
                // "123.45" is parsed as a BigDecimal instead of a long.
                if (meta.getDataType().getScale() > 0) {
                    BigDecimal bd = new BigDecimal(col.getValue());
                    jsonBuilder.add(colName, bd);
                } else {
                    long l = Long.parseLong(col.getValue());
                    jsonBuilder.add(colName, l);
                }
                
                break;
                
            case GG_64BIT_U:
                // An unsigned 64-bit value can exceed Long.MAX_VALUE, so whole values use
                // BigInteger; for example, "18446744073709551615" is kept exactly.
                if (meta.getDataType().getScale() > 0) {
                    BigDecimal bd = new BigDecimal(col.getValue());
                    jsonBuilder.add(colName, bd);
                } else {
                    BigInteger bi = new BigInteger(col.getValue());
                    jsonBuilder.add(colName, bi);
                }
                
                break;
                
            case GG_REAL:
            case GG_IEEE_REAL:
                // Parsing as float limits the value to single precision before it is written.
                float f = Float.parseFloat(col.getValue());
                jsonBuilder.add(colName, f);
                break;
                    
            case GG_DEC_U:
            case GG_DEC_LSS:
            case GG_DEC_LSE:
            case GG_DEC_TSS:
            case GG_DEC_TSE:
            case GG_DEC_PACKED:
                // Every decimal variant goes through BigDecimal, which keeps all digits of the
                // text value.
                BigDecimal bd = new BigDecimal(col.getValue());
                jsonBuilder.add(colName, bd);
                break;
                
            default:
                // Any type not listed above is written as its string text.
                jsonBuilder.add(colName, col.getValue());
        }
    }
    
    protected JsonWriterFactory getJsonWriterFactory() {
        if (writerFactory == null) {
            // With no properties set, the factory writes compact output; only the pretty-printing
            // flag is ever added.
            Map<String, Object> properties = new HashMap<>();
            if (config.getPrettyPrint())
                properties.put(JsonGenerator.PRETTY_PRINTING, true);

            writerFactory = getJsonProvider().createWriterFactory(properties);
        }
        
        return writerFactory;
    }

    protected JsonProvider getJsonProvider() {
        // JsonProvider.provider() looks up the available implementation, and the result is cached
        // so the lookup happens once.
        if (jsonProvider == null)
            jsonProvider = JsonProvider.provider();

        return jsonProvider;
    }
    
    @Override
    public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objName, String ddlText) throws Exception {
        // Only DDL that NgUtil classifies as a schema change for this object type notifies the
        // schema generator; other DDL is ignored.
        if (NgUtil.ddlOperationRequiresSchemaChange(opType, objectType))
            jsonSchemaGenerator.metadataChange(objName);
    }
    
    @Override
    public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
        // The event source is cast to TableMetaData, and the schema is keyed by the table's
        // original name.
        TableMetaData tableMeta = (TableMetaData) e.getEventSource();
        String tableName = tableMeta.getTableName().getOriginalName();
        jsonSchemaGenerator.metadataChange(tableName);
    }
}
