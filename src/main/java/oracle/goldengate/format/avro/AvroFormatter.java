/*
 * Turns captured change operations into Avro records and writes them either as raw Avro binary or,
 * for a Kafka REST instance, as Avro JSON. Subclasses build a GenericRecord per operation:
 * formatOperationMetadata fills the header fields and formatColumnValue picks each column's Avro
 * value from its data type and the string, decimal and timestamp options. serializeAvroMessage
 * appends the record to a shared byte stream and can decode it back for trace logging.
 * serializeWrappedAvroMessage nests that encoding inside a generic wrapper record. DDL and
 * metadata-change events pass a table or object name to avroSchemaGenerator, which is used without
 * a null check and so must be set first.
 */
package oracle.goldengate.format.avro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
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
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DateString;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AvroFormatter extends AbstractNgFormatter {

  /* Add logging support */
  private static final Logger logger = LoggerFactory.getLogger(AvroFormatter.class);

  /* Avro schema generator */
  protected transient AvroSchemaGenerator avroSchemaGenerator;

  protected boolean generateSchemas = true;
  protected String schemaDirectory = "./dirdef";
  /**
   * Null until setEncoding is called, and createNgFormattedData passes it to Charset.forName,
   * which throws IllegalArgumentException for null.
   */
  protected String charset = null;
  /**
   * An empty delimiter makes insertLineDelimiter write nothing.
   */
  protected String lineDelimiter = "";
  protected boolean treatAllColumnsAsStrings = false;
  private transient EncoderFactory encoderFactory = null;
  /**
   * Passed back into directBinaryEncoder on each call so Avro can reconfigure this encoder for the
   * new stream instead of allocating one.
   */
  private transient BinaryEncoder binaryEncoder = null;
  private transient JsonEncoder jsonEncoder = null;
  protected boolean wrapMessagesInGenericAvroMessage = false;
  protected boolean versionAvroSchemas = false;
  protected boolean useIso8601Format = true;
  protected boolean mapLargeNumbersAsStrings = false;
  protected boolean genericWrapperUseFingerprint = true;
  /**
   * Chooses JSON over binary in both serializeAvroMessage and traceDeserialize, so trace decoding
   * always matches the encoding just written.
   */
  private boolean isKafkaRestInstance = false;
  protected boolean enableDecimalLogicalType = false;
  /**
   * Precision and scale used for float-subtype numbers under the decimal logical type, which carry
   * no fixed precision of their own; only the scale is range-checked by its setter.
   */
  protected int oracleNumberPrecision = 164;
  protected int oracleNumberScale = 38;
  protected boolean enableTimestampLogicalType = false;
  private transient Conversions.DecimalConversion decConversion = new Conversions.DecimalConversion();
  /**
   * Plain BYTES schema handed to decConversion.toBytes for every decimal conversion.
   */
  private transient Schema bytesSchema = Schema.create(Schema.Type.BYTES);
  protected boolean includeIsMissingFields = false;
  protected static final String ISMISSING = "_isMissing";
  protected boolean includeFieldMask = false;
  protected static final String FIELDMASK = "field_mask";

  public AvroFormatter() {
    super();
  }

  public void setKafkaRestInstance(boolean isKafkaRestInstance) {
    this.isKafkaRestInstance = isKafkaRestInstance;
  }

  public void setSchemaDirectory(String dir) {
    this.schemaDirectory = dir;
  }

  public void setGenerateSchema(boolean genSchema) {
    this.generateSchemas = genSchema;
  }

  public void setEncoding(String enc) {
    charset = enc;
  }

  public void setTreatAllColumnsAsStrings(boolean allColumnsAsStrings) {
    treatAllColumnsAsStrings = allColumnsAsStrings;
  }

  public void setLineDelimiter(String delim) {
    lineDelimiter = NgUtil.unwrapCData(delim);
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any case, so null or any other text turns
   * wrapping off.
   */
  public void setWrapMessageInGenericAvroMessage(String wrap) {
    this.wrapMessagesInGenericAvroMessage = Boolean.parseBoolean(wrap);
  }

  public boolean isWrapMessagesInGenericAvroMessage() {
    return wrapMessagesInGenericAvroMessage;
  }

  public void setGenericWrapperUseFingerprint(boolean useFingerprint) {
    genericWrapperUseFingerprint = useFingerprint;
  }

  public void setIso8601Format(boolean iso8601) {
    useIso8601Format = iso8601;
  }

  public void setVersionSchemas(boolean versionSchemas) {
    this.versionAvroSchemas = versionSchemas;
  }

  public void setMapLargeNumbersAsStrings(boolean treatAsString) {
    this.mapLargeNumbersAsStrings = treatAsString;
  }

  public void setEnableDecimalLogicalType(boolean edlt) {
    this.enableDecimalLogicalType = edlt;
  }

  /**
   * Sets the Oracle number scale; values above 38 are rejected.
   * @param scale the Oracle number scale to set
   */
  public void setOracleNumberScale(int scale) {
    // A scale of 40 logs, throws ConfigException and leaves the earlier scale in place; values of
    // 38 or less, including negative ones, are accepted.
    if (scale > 38) {
      logger.error("Invalid configuration.  Oracle number scale set to [" + scale + "].  The maximum value is 38.");
      throw new ConfigException("Invalid configuration.  Oracle number scale set to [" + scale + "].  The maximum value is 38.");
    }
    this.oracleNumberScale = scale;
  }

  /**
   * Enables the timestamp logical type only when a timestamp formatter is configured.
   * @param etlt enableTimestampLogicalType value
   */
  public void setEnableTimestampLogicalType(boolean etlt) {
    // The flag is turned on only when DateString reports a timestamp formatter; otherwise a
    // warning is logged and datetime columns keep their string form.
    if (etlt) {
      if (DateString.isFormatterConfigured()) {
        enableTimestampLogicalType = etlt;
      } else {
        logger.warn("Configuration is to enable Avro Timestamp logical type but configuration property [gg.format.timestamp] is not set.");
        enableTimestampLogicalType = false;
      }
    } else {
      enableTimestampLogicalType = etlt;
    }
  }

  /**
   * @param include include value
   */
  public void setIncludeIsMissingFields(boolean include) {
    includeIsMissingFields = include;
  }

  public void setIncludeFieldMask(boolean includeFieldMask) {
    this.includeFieldMask = includeFieldMask;
  }

  public NgFormattedData createNgFormattedData() {
    NgBAOSFormattedData fd = new NgBAOSFormattedData(true);
    fd.setCharset(Charset.forName(charset));
    // Schemas produced alongside this data get the avsc suffix.
    fd.setSchemaSuffix("avsc");
    return fd;

  }

  protected void formatOperationMetadata(DsOperation.OpType type, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
    // With meta columns, only configured columns with non-null values are put; otherwise a fixed
    // set of header fields is written, each of which must exist in the record schema, since
    // GenericData.Record.put rejects unknown field names.
    if (isMetaColumnsEnabled()) {

      List<MetaColumn> metaCols = this.getMetaColumns(op, tMeta, type);
      for (MetaColumn col : metaCols) {
        if (col.getValue() != null) {
          rec.put(col.getFieldName(), col.getValue());
        }

      }
    } else {
      formatTableName(tMeta, rec);
      formatOpType(type, rec);
      formatOperationTimestamp(op, rec);
      formatCurrentTimestamp(rec);
      formatPosition(op, rec);
      formatPrimaryKeys(tMeta, rec);
      formatTokens(op, rec);
    }

  }

  private void formatPrimaryKeys(TableMetaData tMeta, GenericRecord rec) {
    // Keys are collected by original column name in column-metadata order; a table without key
    // columns gets an empty list, not a missing field.
    List<String> keys = new ArrayList<>();
    for (ColumnMetaData cmeta : tMeta.getColumnMetaData()) {
      if (cmeta.isKeyCol()) {
        keys.add(cmeta.getOriginalColumnName());
      }
    }
    rec.put("primary_keys", keys);

  }

  private void formatTableName(TableMetaData tMeta, GenericRecord rec) {
    rec.put("table", tMeta.getTableName().getOriginalName());
  }

  private void formatOpType(DsOperation.OpType type, GenericRecord rec) {
    // An operation type that matches none of these four leaves op_type unset.
    if (type.isInsert()) {
      rec.put("op_type", insertOpKey);
    } else if (type.isUpdate()) {
      rec.put("op_type", updateOpKey);
    } else if (type.isDelete()) {
      rec.put("op_type", deleteOpKey);
    } else if (type.isTruncate()) {
      rec.put("op_type", truncateOpKey);
    }
  }

  private void formatOperationTimestamp(DsOperation op, GenericRecord rec) {
    rec.put("op_ts", op.getTimestampAsString());
  }

  private void formatCurrentTimestamp(GenericRecord rec) {

    // Computed when the record is formatted, not taken from the operation; useIso8601Format is
    // passed through to choose the text form.
    rec.put("current_ts", NgUniqueTimestamp.generateUniqueTimestamp(useIso8601Format));
  }

  private void formatPosition(DsOperation op, GenericRecord rec) {
    rec.put("pos", op.getPosition());

  }

  private void formatTokens(DsOperation op, GenericRecord rec) {
    // The map is always put, empty when tokens are not included; a repeated key keeps the last
    // token's value.
    Map<String, String> tokenMap = new HashMap<>();
    if (op.getIncludeTokens()) {
      for (DsToken token : op.getTokens().values()) {
        tokenMap.put(token.getKey(), token.getValue());
      }
    }
    rec.put("tokens", tokenMap);

  }

  protected void formatColumnValue(ColumnMetaData cMeta, DsColumn col, GenericRecord rec) {

    if (treatAllColumnsAsStrings) {
      // String mode skips all type handling and puts the raw text of every column.
      rec.put(cMeta.getOriginalColumnName(), col.getValue());
    } else {
      // Cases that end in return are finished here; the ASCII and decimal cases break and go on to
      // the subtype checks after the switch.
      switch (cMeta.getDataType().getGGDataType()) {
        case GG_ASCII_F:
        case GG_ASCII_V:
          break;
        case GG_DOUBLE_F:
        case GG_DOUBLE_V:
        case GG_DOUBLE:
        case GG_IEEE_DOUBLE:
          // Text that does not parse as a number throws NumberFormatException here and in the
          // other numeric parses below.
          Double doubleValue = Double.valueOf(col.getValue());
          rec.put(cMeta.getOriginalColumnName(), doubleValue);
          return;

        case GG_16BIT_S:
        case GG_16BIT_U:
        case GG_32BIT_S:
        case GG_32BIT_U:
        case GG_64BIT_S:
          // A scaled integer such as "12.34" with scale 2 becomes decimal bytes, the string
          // itself, or the double 12.34; with scale 0, "42" becomes the long 42.
          if (cMeta.getDataType().getScale() > 0) {
            if (enableDecimalLogicalType) {
              ByteBuffer byteBuffer = convertToDecimalLogicalType(col.getValue(), (int) cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale());
              rec.put(cMeta.getOriginalColumnName(), byteBuffer);
            } else {
              if (mapLargeNumbersAsStrings) {
                rec.put(cMeta.getOriginalColumnName(), col.getValue());
              } else {
                rec.put(cMeta.getOriginalColumnName(), Double.valueOf(col.getValue()));
              }
            }
          } else {
            rec.put(cMeta.getOriginalColumnName(), Long.valueOf(col.getValue()));
          }
          return;
        // Unsigned 64-bit values can exceed Long.MAX_VALUE, so no long is used;
        // 18446744073709551615 as a double becomes 1.8446744073709552E19 and loses its low digits
        // unless strings or decimals are enabled.
        case GG_64BIT_U:
          if (enableDecimalLogicalType) {
            ByteBuffer byteBuffer = convertToDecimalLogicalType(col.getValue(), (int) cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale());
            rec.put(cMeta.getOriginalColumnName(), byteBuffer);
          } else {
            if (mapLargeNumbersAsStrings) {
              rec.put(cMeta.getOriginalColumnName(), col.getValue());
            } else {
              rec.put(cMeta.getOriginalColumnName(), Double.valueOf(col.getValue()));
            }
          }
          return;
        case GG_REAL:
        case GG_IEEE_REAL:
          // Single-precision types map to Avro float rather than double.
          Float floatValue = Float.valueOf(col.getValue());
          rec.put(cMeta.getOriginalColumnName(), floatValue);
          return;
        case GG_DEC_U:
        case GG_DEC_LSS:
        case GG_DEC_LSE:
        case GG_DEC_TSS:
        case GG_DEC_TSE:
        case GG_DEC_PACKED:
          if (enableDecimalLogicalType) {
            ByteBuffer byteBuffer = convertToDecimalLogicalType(col.getValue(), (int) cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale());
            rec.put(cMeta.getOriginalColumnName(), byteBuffer);
          } else {
            if (mapLargeNumbersAsStrings) {
              rec.put(cMeta.getOriginalColumnName(), col.getValue());
            } else {
              rec.put(cMeta.getOriginalColumnName(), Double.valueOf(col.getValue()));
            }
          }
          break;
        case GG_DATETIME_V:
        case GG_DATETIME:
          // For 1970-01-01T00:00:01.5Z, epochSecond 1 and nano 500000000 give 1000000 + 500000 =
          // 1500000 microseconds; digits below a microsecond are dropped, and since getNano is
          // never negative, pre-epoch instants work too.
          if (enableTimestampLogicalType) {
            Instant instant = col.getTimestamp().getInstant();
            Long microsecondsAfterEpoch = (instant.getEpochSecond() * 1000000L) + (instant.getNano() / 1000);
            rec.put(cMeta.getOriginalColumnName(), microsecondsAfterEpoch);
          } else {
            rec.put(cMeta.getOriginalColumnName(), col.getValue());
          }
          return;
        default:
          // Every other type is kept as its string value.
          rec.put(cMeta.getOriginalColumnName(), col.getValue());
          return;
      } // switch
      // Only ASCII and decimal types reach the sub type handling below
      if (enableDecimalLogicalType && cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT) {
        // process as number with oracle scale and precision
        ByteBuffer byteBuffer = convertToDecimalLogicalType(col.getValue(), oracleNumberPrecision, oracleNumberScale);
        // Float-subtype values use the configured Oracle precision and scale; with the default
        // scale 38, "1.5" is rescaled to 38 places before encoding.
        rec.put(cMeta.getOriginalColumnName(), byteBuffer);

      } else if (enableDecimalLogicalType && cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
        // Process using the provided precision and scale
        ByteBuffer byteBuffer = convertToDecimalLogicalType(col.getValue(), (int) cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale());
        rec.put(cMeta.getOriginalColumnName(), byteBuffer);
      } else if (cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT || cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
        // Without the decimal logical type, both numeric subtypes become either the original
        // string or a double.
        if (mapLargeNumbersAsStrings) {
          rec.put(cMeta.getOriginalColumnName(), col.getValue());
        } else {
          rec.put(cMeta.getOriginalColumnName(), Double.valueOf(col.getValue()));
        }
      } else if (cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY) {
        // ByteBuffer.wrap shares the column's byte array rather than copying it.
        ByteBuffer byteBuffer = ByteBuffer.wrap(col.getBinary());
        rec.put(cMeta.getOriginalColumnName(), byteBuffer);
      } else {
        // Remaining subtypes, such as character data, stay as strings.
        rec.put(cMeta.getOriginalColumnName(), col.getValue());
      }

    }
  }

  protected void traceDeserialize(ByteArrayOutputStream baos, Schema schema, long startingPos) throws IOException {
    // The whole stream is copied, so this path is skipped entirely unless trace logging is on.
    if (logger.isTraceEnabled()) {
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      // Skipping to startingPos decodes only the record just written, not earlier messages in the
      // same stream.
      bais.skip(startingPos);
      GenericDatumReader reader = new GenericDatumReader(schema);

      DecoderFactory df = new DecoderFactory();
      Decoder dec = null;
      // The decoder must match the encoder chosen in serializeAvroMessage, or the read fails or
      // yields garbage.
      if (!isKafkaRestInstance) {
        dec = df.directBinaryDecoder(bais, null);
      } else {
        dec = df.jsonDecoder(schema, bais);

      }

      GenericRecord record = (GenericRecord) reader.read(null, dec);
      logger.trace("Deserialized Avro Data into JSON format for debugging:\n" + record.toString());
    }

  }

  public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) throws Exception {
    // ddl change - generate schema
    if (NgUtil.ddlOperationRequiresSchemaChange(opType, objectType)) {
      // Only DDL that NgUtil marks as needing a schema change reaches the generator, keyed by the
      // object name as given.
      avroSchemaGenerator.metadataChange(objectName);
    }

  }

  public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
    // The event source is cast to TableMetaData; any other source type throws ClassCastException.
    TableMetaData tMeta = (TableMetaData) e.getEventSource();
    String tableName = tMeta.getTableName().getOriginalName();
    avroSchemaGenerator.metadataChange(tableName);
  }

  protected void insertLineDelimiter(ByteArrayOutputStream baos) throws IOException {
    if (!lineDelimiter.isEmpty()) {
      // getBytes uses the platform default charset, not the configured charset field.
      baos.write(lineDelimiter.getBytes());
    }
  }

  protected void serializeAvroMessage(GenericRecord rec, Schema schema, ByteArrayOutputStream baos) throws IOException {
    GenericDatumWriter writer = new GenericDatumWriter(schema);

    // Capture the last known position
    long startingPos = baos.size();
    // The factory is created on first use and then kept for later calls.
    if (encoderFactory == null) {
      encoderFactory = new EncoderFactory();
    }
    if (!isKafkaRestInstance) {
      binaryEncoder = encoderFactory.directBinaryEncoder(baos, binaryEncoder);
      writer.write(rec, binaryEncoder);
      // Flushing pushes the encoded bytes into baos before the trace read and before the caller
      // uses the stream.
      binaryEncoder.flush();
    } else {
      // A JSON encoder is bound to one schema, so a new one is built per call; flush is needed
      // because it buffers output.
      jsonEncoder = encoderFactory.jsonEncoder(schema, baos);
      writer.write(rec, jsonEncoder);
      jsonEncoder.flush();

    }
    traceDeserialize(baos, schema, startingPos);

  }

  protected void serializeWrappedAvroMessage(final GenericRecord rec, final AvroSchemaObject schemaObj,
                                             final ByteArrayOutputStream baos, final TableMetaData tMeta, NgBAOSFormattedData formattedData) throws IOException {
    // Wrap it inside of the special "Generic Wrapper" message
    ByteArrayOutputStream payloadBaos = new ByteArrayOutputStream();
    // The table record is encoded into its own buffer first so its bytes can become the wrapper's
    // payload field.
    serializeAvroMessage(rec, schemaObj.getSchema(), payloadBaos);

    AvroSchemaObject wrapperSchemaObj = avroSchemaGenerator.generateGenericWrapperSchema();
    if (wrapperSchemaObj.isNew()) {
      // Hand a newly generated wrapper schema to the formatted data once
      formattedData.setWrapperSchemaString(wrapperSchemaObj.getSchemaString());
      wrapperSchemaObj.unNew();
    }
    GenericRecord wrapperRec = new GenericData.Record(wrapperSchemaObj.getSchema());
    wrapperRec.put("table_name", tMeta.getTableName().getOriginalName());

    // The wrapper carries either the schema fingerprint or the schema string's hash code, never
    // both, so readers can find the table schema for the payload.
    if (genericWrapperUseFingerprint) {
      wrapperRec.put("schema_fingerprint", schemaObj.getFingerprint());
    } else {
      wrapperRec.put("schema_hash", schemaObj.getSchemaStringHashCode());
    }
    wrapperRec.put("payload", ByteBuffer.wrap(payloadBaos.toByteArray()));
    // The wrapper goes to the caller's stream with the same binary or JSON choice, and any trace
    // output shows the wrapper, not the inner record.
    serializeAvroMessage(wrapperRec, wrapperSchemaObj.getSchema(), baos);

  }

  private ByteBuffer convertToDecimalLogicalType(String val, int precision, int scale) {
    // A string that is not a valid decimal throws NumberFormatException.
    BigDecimal bd = new BigDecimal(val);
    // Rescaling happens only when scales differ: "1.5" at scale 2 becomes 1.50 with unscaled 150,
    // and "12.345" at scale 2 rounds half-up to 12.35.
    if (bd.scale() != scale) {
      bd = bd.setScale(scale, RoundingMode.HALF_UP);
    }
    // The unscaled value is stored as big-endian two's complement bytes, so 12.35 with unscaled
    // 1235 becomes the two bytes 0x04 0xD3.
    ByteBuffer bb = decConversion.toBytes(bd, bytesSchema, LogicalTypes.decimal(precision, scale));
    return bb;

  }

}
