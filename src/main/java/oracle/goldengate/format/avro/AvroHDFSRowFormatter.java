/*
 * Turns each replicated database operation into one or two Avro GenericRecords and places them on
 * an NgObjectFormattedData output, with a row schema built per table by an AvroRowSchemaGenerator.
 * init must run before any formatOp call, because it builds and configures that generator from the
 * inherited formatter settings and defaults the charset. formatOp chooses the before or after
 * image by operation type and writes the operation metadata and then the column values into the
 * record. A primary key update follows the pkHandling mode set through setPkUpdateHandling.
 * Transaction begin and end add nothing to the output.
 */
package oracle.goldengate.format.avro;

import java.nio.charset.Charset;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroHDFSRowFormatter extends AvroFormatter {
  private static final Logger logger = LoggerFactory.getLogger(AvroHDFSRowFormatter.class);

  /**
   * Primary key update mode read by formatOp and by the init summary. It stays ABEND unless
   * setPkUpdateHandling picks another mode.
   */
  private PkHandling pkHandling = PkHandling.PK_ABEND;

  private EncoderFactory encoderFactory = null;

  private BinaryEncoder binaryEncoder = null;

  public AvroHDFSRowFormatter() {
  }

  @Override
  public NgFormattedData createNgFormattedData() {
    // Charset.forName rejects a null name, so this relies on charset being set, which init ensures
    // by defaulting it to UTF-8.
    NgObjectFormattedData formattedData = new NgObjectFormattedData(Charset.forName(charset));
    // Generated schemas carry the .avsc suffix, the usual extension for Avro schema files.
    formattedData.setSchemaSuffix("avsc");
    return formattedData;
  }

  /**
   * The Avro HDFS Row Formatter does not support wrapping in a generic Avro message.  When the
   * setting is true a ConfigException is thrown.
   * @param wrap the configured value
   */
  @Override
  public void setWrapMessageInGenericAvroMessage(String wrap) {
    // Boolean.parseBoolean returns true only for "true" in any letter case, so null, empty or any
    // other text counts as false and is passed on to the superclass.
    boolean wrapInGeneric = Boolean.parseBoolean(wrap);
    if(wrapInGeneric) {
      throw new ConfigException("The Avro HDFS Row Formatter does not support wrapping in a generic Avro message.  Please modify configuration.");
    }
    super.setWrapMessageInGenericAvroMessage(wrap);
  }

  /**
   * The value to configure for primary key update operation handling.
   * Unrecognized values fall back to ABEND.
   */
  public void setPkUpdateHandling(String handling) {
    // The modes are tested in a fixed order and the first whose compareAction matches wins. A
    // value that matches none is logged and still set to ABEND, so the field is never left unset.
    if(PkHandling.PK_ABEND.compareAction(handling)) {
      this.pkHandling = PkHandling.PK_ABEND;
    } else if(PkHandling.PK_UPDATE.compareAction(handling)) {
      this.pkHandling = PkHandling.PK_UPDATE;
    } else if(PkHandling.PK_DELETE_INSERT.compareAction(handling)) {
      this.pkHandling = PkHandling.PK_DELETE_INSERT;
    } else if(PkHandling.PK_DELETE_INSERT_INCREMENT_POS.compareAction(handling)) {
      this.pkHandling = PkHandling.PK_DELETE_INSERT_INCREMENT_POS;
    } else {
      logger.warn("The value in the Avro Row Formatter of [" + handling
          + "] for primary key handling is not valid.  The default behavior is to ABEND");
      this.pkHandling = PkHandling.PK_ABEND;
    }
  }

  @Override
  public void init(DsConfiguration conf, DsMetaData meta) {
    // The superclass is initialized first, and only then is charset defaulted and the generator
    // configured.
    super.init(conf, meta);

    // Defaulting here also covers createNgFormattedData, which builds its Charset from the same
    // field.
    if (charset == null) {
      charset = "UTF-8";
    }

    // A new generator is built and fully configured on every init call. Its init runs only after
    // every setter, so the schemas it produces reflect all of these settings.
    avroSchemaGenerator = new AvroRowSchemaGenerator();
    avroSchemaGenerator.setGenerateSchemas(generateSchemas);
    avroSchemaGenerator.setSchemaDirectory(schemaDirectory);
    avroSchemaGenerator.setCharset(Charset.forName(charset));
    avroSchemaGenerator.setTreatAllColumnsAsStrings(treatAllColumnsAsStrings);
    avroSchemaGenerator.setMapLargeNumbersAsStrings(mapLargeNumbersAsStrings);

    avroSchemaGenerator.setGenericWrapperUseFingerprint(genericWrapperUseFingerprint);
    avroSchemaGenerator.setVersionAvroSchemas(versionAvroSchemas);
    avroSchemaGenerator.setEnableDecimalLogicalType(enableDecimalLogicalType);
    avroSchemaGenerator.setEnableTimestampLogicalType(enableTimestampLogicalType);
    avroSchemaGenerator.setOracleNumberPrecision(oracleNumberPrecision);
    avroSchemaGenerator.setOracleNumberScale(oracleNumberScale);
    avroSchemaGenerator.setIncludeIsMissingFields(includeIsMissingFields);
    avroSchemaGenerator.setIncludeFieldMask(includeFieldMask);
    // Meta column settings reach the generator only when meta columns are enabled. Otherwise the
    // generator keeps its own defaults for them.
    if(isMetaColumnsEnabled()) {
      avroSchemaGenerator.setMetaColEnabled(isMetaColumnsEnabled());
      avroSchemaGenerator.setMetaCols(metaColFactory.getUnresolvedMetaColumns());
    }

    avroSchemaGenerator.init();

    // The summary text is built only when INFO logging is on, so the string building costs nothing
    // otherwise.
    if (logger.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("**** Begin Avro HDFS Row Formatter - Configuration Summary ****");
      sb.append(System.lineSeparator());
      sb.append("  Operation types are always included in the Avro formatter output.");
      sb.append(System.lineSeparator());
      sb.append("    The key for insert operations is [").append(insertOpKey).append("].");
      sb.append(System.lineSeparator());
      sb.append("    The key for update operations is [").append(updateOpKey).append("].");
      sb.append(System.lineSeparator());
      sb.append("    The key for delete operations is [").append(deleteOpKey).append("].");
      sb.append(System.lineSeparator());
      sb.append("    The key for truncate operations is [").append(truncateOpKey).append("].");
      sb.append(System.lineSeparator());
      if (treatAllColumnsAsStrings) {
        sb.append("  Column type mapping has been configured to treat all source columns as Avro strings.");
      } else {
        sb.append("  Column type mapping has been configured to map source column types to an appropriate corresponding Avro type.");
        sb.append(System.lineSeparator());
        // The decimal logical type is checked before mapLargeNumbersAsStrings, so when both are
        // set the summary reports decimal mapping.
        if(enableDecimalLogicalType) {
          sb.append("    Large number fields will be mapped as Avro Decimal logical types.");
          sb.append(System.lineSeparator());
          sb.append("    The scale for Oracle Number datatypes is set to [").append(oracleNumberScale).append("].");
        } else if (mapLargeNumbersAsStrings) {
          sb.append("    Large number fields will be mapped as Avro strings so as not to lose precision.");
        } else {
          sb.append("    Large number fields will be mapped as Avro doubles and may result in a loss of precision.");
        }
      }
      sb.append(System.lineSeparator());

      if(enableTimestampLogicalType) {
        sb.append("    DateTime types will be mapped to Avro Timestamp logical types.");
      } else {
        sb.append("    DateTime types will be mapped to strings.");
      }

      sb.append(System.lineSeparator());
      if (generateSchemas) {
        sb.append("  Created Avro schemas will be output to the directory [").append(schemaDirectory).append("].");
        sb.append(System.lineSeparator());
        sb.append("  Created Avro schemas will be encoded using the [").append(charset).append("] character set.");
        sb.append(System.lineSeparator());
        if (versionAvroSchemas) {
          sb.append("  Created Avro schemas will contain a versioning timestamp.");
        } else {
          sb.append("  Created Avro schemas will not contain a versioning timestamp.");
        }
      } else {
        sb.append("  Avro schemas will not be output to a file.");
      }

      sb.append(System.lineSeparator());
      // Only three of the four pkHandling modes produce a sentence here, so the summary line can
      // be empty for PK_DELETE_INSERT_INCREMENT_POS.
      if (pkHandling == PkHandling.PK_ABEND) {
        sb.append("  In the event of a primary key update, the Avro Formatter will ABEND.");
      } else if (pkHandling == PkHandling.PK_UPDATE) {
        sb.append("  In the event of a primary key update, the Avro Formatter will process it as a normal update.");
      } else if (pkHandling == PkHandling.PK_DELETE_INSERT) {
        sb.append("  In the event of a primary key update, the Avro Formatter will process it as a delete and an insert.");
      }

      sb.append(System.lineSeparator());
      if (wrapMessagesInGenericAvroMessage) {
        sb.append("  Avro row messages will be wrapped inside a generic Avro message.");
        sb.append(System.lineSeparator());
        if (genericWrapperUseFingerprint) {
          sb.append("    The generic Avro wrapper message will use the schema fingerprint as the identifier.");
        } else {
          sb.append("    The generic Avro wrapper message will use the schema string hash code as the identifier.");
        }
      } else {
        sb.append("  Avro row messages will not be wrapped inside a generic Avro message.");
      }

      sb.append(System.lineSeparator());
      // An empty lineDelimiter means no separator between messages.
      if (lineDelimiter.isEmpty()) {
        sb.append("  No delimiter will be inserted after each generated Avro message.");
      } else {
        sb.append("  The delimiter [").append(lineDelimiter).append("] will be inserted after each generated Avro message.");
      }

      sb.append(System.lineSeparator());
      if(useIso8601Format)
        sb.append("  The current timestamp will be in ISO-8601 format.");
      else
        sb.append("  The current timestamp will not be in ISO-8601 format.");

      sb.append(System.lineSeparator());
      if(includeIsMissingFields)
        sb.append("  Avro messages will include an additional boolean field for each data field to determine if a source value is missing.");
      else
        sb.append("  Avro messages will not include an additional boolean field for each data field to determine if a source value is missing.");

      sb.append(System.lineSeparator());
      if(includeFieldMask)
        sb.append("  Avro messages will include an additional string field to determine if a source value is missing.");
      else
        sb.append("  Avro messages will not include an additional string field to determine if a source value is missing.");


      sb.append(System.lineSeparator());
      sb.append("**** End Avro HDFS Row Formatter - Configuration Summary ****");
      sb.append(System.lineSeparator());

      logger.info(sb.toString());
    }
  }

  /**
   * No per-transaction state is kept. Every record is produced inside formatOp.
   */
  @Override
  public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {	  
  }

  @Override
  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {

    try {
      // The cast assumes output came from createNgFormattedData. Any other NgFormattedData type
      // throws ClassCastException, which the catch below logs and rethrows.
      NgObjectFormattedData objectFormattedData = (NgObjectFormattedData)output;
      AvroSchemaObject schemaObj = avroSchemaGenerator.generateSchema(tMeta);
	  
      // The schema text goes on the output only while the schema object reports itself as new.
      // unNew clears that flag, so later operations given the same object carry only the parsed
      // Schema.
      if (schemaObj.isNew()) {
        objectFormattedData.setSchemaString(schemaObj.getSchemaString());
        schemaObj.unNew();
      }

      objectFormattedData.setSchema(schemaObj.getSchema());
      
      GenericRecord rec = new GenericData.Record(schemaObj.getSchema());
      // secondRec stays null unless a primary key update is split into a delete and an insert.
      GenericRecord secondRec = null;
      if (op.getOperationType().isInsert()) {
    	rec = new GenericData.Record(schemaObj.getSchema());
        formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, rec);
      } else if (op.getOperationType().isDelete()) {
    	formatBeforeValuesOp(op.getOperationType(), tx, op, tMeta, rec);
      } else if (op.getOperationType().isPkUpdate()) {
        // With ABEND the operation is logged and a RuntimeException stops processing. No record is
        // set on the output.
        if (pkHandling == PkHandling.PK_ABEND) {
          logger.error("The Avro Row Formatter encountered a update including a primary key.  " +
			"The behavior is configured to ABEND in this scenario.");
          throw new RuntimeException("The Avro Row Formatter encountered a update including a primary key.  " +
            "The behavior is configured to ABEND in this scenario.");
        } else if (pkHandling == PkHandling.PK_UPDATE) {
          // In UPDATE mode the row is written as an ordinary update from the after image, and the
          // before key values are not emitted.
          formatAfterValuesOp(DsOperation.OpType.DO_UPDATE, tx, op, tMeta, rec);
        } else if(pkHandling == PkHandling.PK_DELETE_INSERT || pkHandling == PkHandling.PK_DELETE_INSERT_INCREMENT_POS) {
          // The delete image goes into rec and the insert image into a separate record with the
          // same schema. Both records are built from the one source operation.
          formatBeforeValuesOp(DsOperation.OpType.DO_DELETE, tx, op, tMeta, rec);
          
          secondRec = new GenericData.Record(schemaObj.getSchema());
          formatAfterValuesOp(DsOperation.OpType.DO_INSERT, tx, op, tMeta, secondRec);
          // The insert record's position is rebuilt from the same sequence number with the RBA
          // raised by one. For example, RBA 5000 gives the delete position 5000 and the insert
          // position 5001, so the two records have distinct positions. The field name depends on
          // whether meta columns are enabled.
          if(pkHandling == PkHandling.PK_DELETE_INSERT_INCREMENT_POS) {
            secondRec.put(isMetaColumnsEnabled() ? "position" : "pos", GGTranID.getID(op.getTranID().getSeqNo(), op.getTranID().getRBA() + 1L).toString());
          }
        }
      } else if (op.getOperationType().isUpdate()) {
    	// This is tested after isPkUpdate, so a key-changing update never reaches this plain
    	// after-image path.
    	formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, rec);
      } else if (op.getOperationType().isTruncate()) {
    	// A truncate gets the operation metadata and then the after-value pass over whatever
    	// columns the operation holds.
    	formatEmptyValuesOp(op.getOperationType(), tx, op, tMeta, rec);
      } else {
        logger.warn("The Avro Formatter encounted an unknown operation [" + op.getOperationType() + "].");
      }
      
      // rec is set first and then secondRec, so for a split key update the delete image comes
      // before the insert. For all other operations secondRec is null here.
      objectFormattedData.setObject(rec);
      objectFormattedData.setObject(secondRec);
    } catch (Exception e) {
      // The exception is logged with its stack trace and rethrown unchanged, so callers still see
      // the original failure.
      logger.error("The HDFS Avro Row Formatter formatOp operation failed.", e);
      throw e;
    }
  }

  /**
   * Nothing is flushed at transaction end, because formatOp has already put each operation's
   * records on the output.
   */
  public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
  }

  /**
   * Converts a before value for an Avro operation
   */
  private void formatBeforeValuesOp(DsOperation.OpType type,
          DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
	// The metadata goes first, using the passed type rather than the operation's own type. This is
	// how a key update is labelled as a delete.
	formatOperationMetadata(type, op, tMeta, rec);
    formatBeforeValues(tx, op, tMeta, rec);
  }

  /**
   * Converts an after value for an Avro operation
   */
  private void formatAfterValuesOp(DsOperation.OpType type,
          DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
	// As with the before path, type may differ from op's real type, for example DO_INSERT for the
	// second half of a split key update.
	formatOperationMetadata(type, op, tMeta, rec);
    formatAfterValues(tx, op, tMeta, rec);
  }

  /**
   * Converts the operation metadata and the after values of an operation
   * that carries no data, such as a truncate.
   */
  private void formatEmptyValuesOp(DsOperation.OpType type,
          DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
	formatOperationMetadata(type, op, tMeta, rec);
    formatAfterValues(tx, op, tMeta, rec);
  }

  /**
   * Converts a before value field for an Avro operation
   */
  private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
    // Columns are matched to metadata by position. The nth column of op is assumed to be the nth
    // column in tMeta.
    int cIndex = 0;
    StringBuilder fieldMaskSb = null;
    if(includeFieldMask) {
      fieldMaskSb = new StringBuilder();
    }
    for (DsColumn col: op.getColumns()) {
      ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
      DsColumn beforeCol = col.getBefore();

      // A null column value leaves the field unset. A new GenericData.Record holds null in every
      // field, so the output field stays null.
      if (beforeCol != null && !beforeCol.isValueNull()) {
        formatColumnValue(cMeta, beforeCol, rec);
      }

      // The flag is true only when the column has no before image at all. A present image holding
      // a null value is flagged false.
      if (includeIsMissingFields) {
        if (beforeCol == null) {
          rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
        } else {
          rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
        }
      }

      // One character per column in column order: P for a present image, M for a missing or absent
      // one. For example, three columns with the second missing give "PMP".
      if(includeFieldMask) {
        if(beforeCol != null && !beforeCol.isMissing()) {
          if(!beforeCol.isMissing()) {
            fieldMaskSb.append("P");
          }
        } else {
          fieldMaskSb.append("M");
        }
      }
    }
    // The mask is written once after the loop, so it always has exactly one character per column
    // of op.
    if(includeFieldMask) {
      rec.put(FIELDMASK, fieldMaskSb.toString());
    }
  }

  /**
   * Converts an after value field for an Avro operation
   */
  private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec ) {
    // Same positional matching of columns to tMeta as in formatBeforeValues, applied to the after
    // image.
    int cIndex = 0;
    StringBuilder fieldMaskSb = null;
    if(includeFieldMask) {
      fieldMaskSb = new StringBuilder();
    }
    for (DsColumn col: op.getColumns()) {
      ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
      DsColumn afterCol = col.getAfter();

      if (afterCol != null && !afterCol.isValueNull()) {
        formatColumnValue(cMeta, afterCol, rec);
      }

      // true only when getAfter returns null. An after image that exists but holds a null value
      // still gives false.
      if (includeIsMissingFields) {
        if (afterCol == null) {
          rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
        } else  {
          rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
        }
      }

      // Builds the same P and M mask as the before path, using the after image. A column with an
      // after image not flagged missing adds P.
      if(includeFieldMask) {
        if(afterCol != null && !afterCol.isMissing()) {
          if(!afterCol.isMissing()) {
            fieldMaskSb.append("P");
          }
        } else {
          fieldMaskSb.append("M");
        }
      }
    }
    // The finished mask overwrites any FIELDMASK value already in rec. A delete-then-insert split
    // uses separate records, so each keeps its own mask.
    if(includeFieldMask) {
      rec.put(FIELDMASK, fieldMaskSb.toString());
    }
  }
}
