/*
 * Turns each captured insert, update, delete or truncate operation into one JSON object and writes
 * it, plus an optional delimiter, into the first byte stream of the formatted output. init must
 * run first: it fills the shared config, defaults the charset to UTF-8 and prepares the schema
 * generator. formatOp then asks that generator for a schema and lets internalFormatOp from the
 * base class add the header fields. Next, per operation type, it adds the column images, either as
 * nested before and after objects or, when flatten is on, as prefixed top-level keys.
 */
package oracle.goldengate.format.json;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonOpFormatter extends JsonFormatter {

  private static final Logger logger = LoggerFactory.getLogger(JsonOpFormatter.class);
  
  public JsonOpFormatter() {
    super();
  }

  /**
   * These setters write straight into the config shared with the base class and the schema
   * generator, so they must be called before init for the schema generator and the summary to see
   * them.
   */
  public void setFlatten(boolean flatten) {
    config.setFlatten(flatten);
  }

  public void setFlattenDelimiter(String delim) {
    config.setFlattenDelimiter(delim);
  }
  
  public void setBeforeObjectName(String before) {
    config.setBeforeObjectName(before);
  }
  
  public void setAfterObjectName(String after) {
    config.setAfterObjectName(after);
  }
  
  /**
   * Runs super.init first so the inherited config, operation keys and meta column factory are set
   * up before they are read here.
   */
  @Override
  public void init(DsConfiguration conf, DsMetaData meta) {
    super.init(conf, meta);
    // Defaults to UTF-8 so the summary's getCharset().name() and the writers below always have a
    // charset after init.
    if (config.getCharset() == null) {
      config.setEncoding("UTF-8");
    }
    // An already assigned generator is kept; only a missing one is replaced with a
    // JsonOpSchemaGenerator.
    if (this.jsonSchemaGenerator == null) {
      this.jsonSchemaGenerator = new JsonOpSchemaGenerator();
    }
    // The generator is given config and meta columns before its own init, so whatever init reads
    // from them is already set.
    this.jsonSchemaGenerator.setJsonFormatterConfig(config);
    if (this.isMetaColumnsEnabled()) {
      this.jsonSchemaGenerator.setMetaColumns(this.metaColFactory.getUnresolvedMetaColumns());
    }
    this.jsonSchemaGenerator.init();

    // The whole summary is built only when INFO logging is on, so normal startup skips the string
    // work.
    if (logger.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("**** Begin JSON Operation Formatter - Configuration Summary ****");
      sb.append(System.lineSeparator());
      if (config.getPrettyPrint()) {
        sb.append("  Created JSONs will be in pretty format, less compact but good human readability.");
      } else {
        sb.append("  Created JSONs will NOT be in pretty format, more compact but poor human readability.");
      }
      sb.append(System.lineSeparator());
      sb.append("  The insert operation key has been set to [");
      sb.append(insertOpKey);
      sb.append("].");
      sb.append(System.lineSeparator());
      sb.append("  The update operation key has been set to [");
      sb.append(updateOpKey);
      sb.append("].");
      sb.append(System.lineSeparator());
      sb.append("  The delete operation key has been set to [");
      sb.append(deleteOpKey);
      sb.append("].");
      sb.append(System.lineSeparator());
      sb.append("  The truncate operation key has been set to [");
      sb.append(truncateOpKey);
      sb.append("].");
      sb.append(System.lineSeparator());
      sb.append("  Created JSONs will be encoded using the [");
      sb.append(config.getCharset().name());
      sb.append("] character set.");
      sb.append(System.lineSeparator());
      if (config.getTreatAllColumnsAsStrings()) {
        sb.append("  Column type mapping has been configured to treat all source columns as JSON strings.");
      } else {
        sb.append("  Column type mapping has been configured to map source column types to an appropriate corresponding JSON type.");
      }
      sb.append(System.lineSeparator());
      if (config.getIso8601Format()) {
        sb.append("  The current timestamp will be in ISO-8601 format.");
      } else {
        sb.append("  The current timestamp will not be in ISO-8601 format.");
      }
      sb.append(System.lineSeparator());
      // Null and empty are both reported as no delimiter.
      if (config.getJsonDelimiter() != null && !config.getJsonDelimiter().isEmpty()) {
        sb.append("  The formatter will include the delimiter [");
        sb.append(config.getJsonDelimiter());
        sb.append("] after each created JSON.");
      } else {
        sb.append("  The formatter will not include a delimiter after each created JSON.");
      }
      sb.append(System.lineSeparator());
      if (config.getGenerateSchema()) {
        sb.append("  Created JSON schemas will be output to the directory [");
        sb.append(config.getSchemaDirectory());
        sb.append("].");
        sb.append(System.lineSeparator());
        if (config.getVersionSchemas()) {
          sb.append("    Created JSON schemas will be versioned using a time stamp.");
        } else {
          sb.append("    Created JSON schemas will not be versioned.");
        }
      } else {
        sb.append("  JSON schemas will not be generated.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludeTableName()) {
        sb.append("  Created JSONs will include a field for the table name.");
      } else {
        sb.append("  Created JSONs will not include a field for the table name.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludeOpType()) {
        sb.append("  Created JSONs will include a field for the operation type.");
      } else {
        sb.append("  Created JSONs will not include a field for the operation type.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludeOpTimestamp()) {
        sb.append("  Created JSONs will include a field for the operation timestamp.");
      } else {
        sb.append("  Created JSONs will not include a field for the operation timestamp.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludeCurrentTimestamp()) {
        sb.append("  Created JSONs will include a field for the current timestamp.");
      } else {
        sb.append("  Created JSONs will not include a field for the current timestamp.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludePosition()) {
        sb.append("  Created JSONs will include a field for the position.");
      } else {
        sb.append("  Created JSONs will not include a field for the position.");
      }
      sb.append(System.lineSeparator());
      if (config.getIncludePrimaryKeys()) {
        sb.append("  Created JSONs will include an array of primary keys.");
      } else {
        sb.append("  Created JSONs will not include an array of primary keys.");
      }
      sb.append(System.lineSeparator());
      sb.append("  The JSON object containing the before change data will be named [");
      sb.append(config.getBeforeObjectName());
      sb.append("].");
      sb.append(System.lineSeparator());
      sb.append("  The JSON object containing the after change data will be named [");
      sb.append(config.getAfterObjectName());
      sb.append("].");
      sb.append(System.lineSeparator());
      if (config.getFlatten()) {
        sb.append("  The created JSON documents will be flattened.");
        sb.append(System.lineSeparator());
        sb.append("    The JSON flatten delimiter is configured as [");
        sb.append(config.getFlattenDelimiter());
        sb.append("].");
      } else {
        sb.append("  The created JSON documents will not be flattened.");
      }
      sb.append(System.lineSeparator());
      if (config.getOmitNullValues()) {
        sb.append("  JSON objects with values that are null will be omitted from output JSON messages.");
        // The nested check only adds a line when null omission is on, matching the config field's
        // dependency.
        if (config.getOmitNullValuesSpecialUpdateHandling()) {
          sb.append(System.lineSeparator());
          sb.append("    Null values will be propagated on updates where the before image value is not null (has value or is missing).");
        }
      } else {
        sb.append("  JSON objects with values that are null will be included in output JSON messages.");
      }
      sb.append(System.lineSeparator());
      sb.append("**** End JSON Operation Formatter - Configuration Summary ****");
      logger.info(sb.toString());
    }
  }
  
  @Override
  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {
    try {
      NgBAOSFormattedData formatteddata = (NgBAOSFormattedData) output;

      // Runs for every operation before any JSON is built, so a schema failure stops the operation
      // before anything is written.
      this.jsonSchemaGenerator.generateSchema(tMeta, formatteddata);

      JsonObjectBuilder jsonBuilder = getJsonProvider().createObjectBuilder();
      
      // The checks run in the order insert, update, delete, truncate and only the first match is
      // used. Truncate gets only the header fields from internalFormatOp, with no column images.
      // An operation matching none of the four produces an empty object that is still written.
      if (op.getOperationType().isInsert()) {
        internalFormatOp(tx, op, DsOperation.OpType.DO_INSERT, tMeta, jsonBuilder, this.insertOpKey);
        formatInsertOp(tx, op, tMeta, jsonBuilder);
      } else if (op.getOperationType().isUpdate()) {
        internalFormatOp(tx, op, DsOperation.OpType.DO_UPDATE, tMeta, jsonBuilder, this.updateOpKey);
        formatUpdateOp(tx, op, tMeta, jsonBuilder);
      } else if (op.getOperationType().isDelete()) {
        internalFormatOp(tx, op, DsOperation.OpType.DO_DELETE, tMeta, jsonBuilder, this.deleteOpKey);
        formatDeleteOp(tx, op, tMeta, jsonBuilder);
      } else if (op.getOperationType().isTruncate()) {
        internalFormatOp(tx, op, DsOperation.OpType.DO_TRUNCATE, tMeta, jsonBuilder, this.truncateOpKey);
      }
      
      JsonObject jsonObject = jsonBuilder.build();
      
      JsonWriter jsonWriter;
      // Without a charset the writer factory's own default encoding applies; after init this
      // branch is not taken because init sets UTF-8.
      if (this.config.getCharset() == null) {
        jsonWriter = getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(0));
      } else {
        jsonWriter = getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(0), this.config.getCharset());
      }

      // Both the JSON and the delimiter go to stream 0, so several operations written to the same
      // output end up one after another in that stream.
      jsonWriter.writeObject(jsonObject);
      addJsonDelimiter(formatteddata.getByteArrayOutputStream(0));
    } catch (Exception e) {
      logger.error("The JSON format operation failed.", e);
      throw e;
    }
  }

  /**
   * Inserts carry only an after image, so only col.getAfter() is read.
   */
  private void formatInsertOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {
    
    if (config.getFlatten()) {
      int cIndex = 0;
      // Columns are matched to metadata by position: the n-th column of the operation uses column
      // metadata n, so both lists must be in the same order.
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);        
        DsColumn afterCol = col.getAfter();
        // With defaults, a column named ID goes in as the top-level key "after.ID" instead of
        // inside an "after" object.
        formatColumn(afterCol, config.getAfterObjectName() + config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), cMeta, jsonBuilder);
      }
    } else {
      JsonObjectBuilder after = getJsonProvider().createObjectBuilder();
      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);        
        DsColumn afterCol = col.getAfter();
        formatColumn(afterCol, cMeta.getOriginalColumnName(), cMeta, after);
      }
      // The after object is added only after all columns are in, so its key appears once with
      // every column.
      jsonBuilder.add(config.getAfterObjectName(), after);
    }
  }

  /**
   * Updates write both images; the after side goes through formatUpdateColumn, which also receives
   * the before column, unlike plain formatColumn.
   */
  private void formatUpdateOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {

    // The flattened form uses two passes so that every before key is added to the builder before
    // any after key, rather than alternating before and after for each column.
    if (config.getFlatten()) {
      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
        DsColumn beforeCol = col.getBefore();
        formatColumn(beforeCol, config.getBeforeObjectName() + config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), cMeta, jsonBuilder);
      }
      // The index must be reset to 0 because the second pass walks the same columns from the
      // start.
      cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
        DsColumn beforeCol = col.getBefore();
        DsColumn afterCol = col.getAfter();
        formatUpdateColumn(beforeCol, afterCol, config.getAfterObjectName() + config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), cMeta, jsonBuilder);
      }
    } else {
      // The nested form fills both objects in one pass, since column order inside each object is
      // kept either way.
      JsonObjectBuilder before = getJsonProvider().createObjectBuilder();
      JsonObjectBuilder after = getJsonProvider().createObjectBuilder();
      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
        DsColumn beforeCol = col.getBefore();
        formatColumn(beforeCol, cMeta.getOriginalColumnName(), cMeta, before);
        DsColumn afterCol = col.getAfter();
        formatUpdateColumn(beforeCol, afterCol, cMeta.getOriginalColumnName(), cMeta, after);
      }
      jsonBuilder.add(config.getBeforeObjectName(), before);
      jsonBuilder.add(config.getAfterObjectName(), after);
    }
  }

  /**
   * Deletes carry only the before image, so the layout mirrors inserts with the before name and
   * getBefore().
   */
  private void formatDeleteOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {

    if (config.getFlatten()) {
      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
        DsColumn beforeCol = col.getBefore();
        formatColumn(beforeCol, config.getBeforeObjectName() + config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), cMeta, jsonBuilder);
      }
    } else {
      JsonObjectBuilder before = getJsonProvider().createObjectBuilder();
      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
        DsColumn beforeCol = col.getBefore();
        formatColumn(beforeCol, cMeta.getOriginalColumnName(), cMeta, before);
      }
      // Even a delete with no columns adds an empty before object under the configured name.
      jsonBuilder.add(config.getBeforeObjectName(), before);
    }
  }
}
