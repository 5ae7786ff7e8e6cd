/*
 * Builds Avro record schemas from table and column metadata, caches them in memory and writes them
 * as .avsc files under a configurable directory. Subclasses implement generateSchema per table and
 * assemble records with the protected helpers: addMetadataElements for the header fields,
 * addColumnSchemaElement once per column, generateNamespace for the namespace and
 * generateSchemaFile to persist the result. Setters tune the type mapping and output and should be
 * called before schemas are built. init() must run before generateGenericWrapperSchema or
 * metadataChange, because it creates the shared schemaMap, and metadataChange evicts an entry so
 * the next generation rebuilds it.
 */
package oracle.goldengate.format.avro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metacolumn.MetaColumn;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaNormalization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base that holds mapping configuration and file output; concrete generators supply
 * generateSchema and are expected to store their results in schemaMap.
 */
public abstract class AvroSchemaGenerator implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(AvroSchemaGenerator.class);

    /**
     * Charset name for schema files; null means String.getBytes() uses the platform default
     * encoding.
     */
    private String charset = null;
    /**
     * Must not be empty: each file writer reads its last character to decide whether to append a
     * '/' separator.
     */
    private String schemaDirectory = "./dirdef";
    private boolean generateSchemas = true; // always generate by default

    /**
     * Cache of built schemas keyed by name; transient, so after deserialization it stays null
     * until init() is called again.
     */
    protected transient Map<String, AvroSchemaObject> schemaMap;

    /**
     * When true, every column becomes an optional string and all other type-mapping flags are
     * bypassed.
     */
    protected boolean treatAllColumnsAsStrings;

    /**
     * When true, generateSchemaFile also writes a timestamped copy of each table schema.
     */
    protected boolean versionAvroSchemas;

    public abstract AvroSchemaObject generateSchema(TableMetaData tMeta);

    /**
     * Used as the Avro record name, the schemaMap key and the base name of the wrapper schema
     * file.
     */
    private final String GENERIC_WRAPPER = "generic_wrapper";

    /**
     * Applies only when the decimal logical type is off: numeric columns that would otherwise
     * become doubles become nullable strings tagged with the property origtype=number.
     */
    private boolean mapLargeNumbersAsStrings = false;
    /**
     * Chooses between a long schema_fingerprint field and an int schema_hash field in the generic
     * wrapper record.
     */
    private boolean genericWrapperUseFingerprint = true;

    /**
     * Read only when isMetaColEnabled is true and this list is non-null; otherwise the fixed
     * default header fields are used.
     */
    private List<MetaColumn>metaCols;
    private boolean isMetaColEnabled;

    private boolean enableDecimalLogicalType = false;
    /**
     * Precision and scale used only for ASCII columns with the float subtype; every other decimal
     * case takes precision and scale from the column metadata.
     */
    private int oracleNumberPrecision = 164;
    private int oracleNumberScale = 38;
    private boolean enableTimestampLogicalType = false;

    /**
     * Flag and suffix for subclasses; neither is read in this class.
     */
    protected boolean includeIsMissingFields = false;

    protected static final String ISMISSING = "_isMissing";

    protected boolean includeFieldMask = false;

    protected static final String FIELDMASK = "field_mask";

    /**
     * Returns the cached wrapper schema when present; otherwise builds a record of table_name, a
     * fingerprint or hash field and a bytes payload, caches it and writes its file once.
     */
    public AvroSchemaObject generateGenericWrapperSchema() {
        AvroSchemaObject schemaObj = schemaMap.get(GENERIC_WRAPPER);

        if (schemaObj == null) {
            SchemaBuilder.FieldAssembler<Schema> fieldAssembler = SchemaBuilder.record(GENERIC_WRAPPER)
                    .namespace("oracle.goldengate").fields();
            fieldAssembler.requiredString("table_name");

            // The choice is fixed at first build: changing the setter later has no effect until
            // init() clears the cache.
            if (genericWrapperUseFingerprint)
                fieldAssembler.requiredLong("schema_fingerprint");
            else
                fieldAssembler.requiredInt("schema_hash");

            fieldAssembler.requiredBytes("payload");

            Schema schema = fieldAssembler.endRecord();
            // Pretty-printed JSON is what gets stored and written to the file.
            String schemaStr = schema.toString(true);

            schemaObj = new AvroSchemaObject();
            schemaObj.setSchema(schema);
            // The 64-bit fingerprint is taken over Avro's parsing canonical form, so formatting
            // differences in the JSON do not change it.
            schemaObj.setFingerprint(SchemaNormalization.parsingFingerprint64(schema));
            schemaObj.setSchemaString(schemaStr);

            // add new schema to the map
            schemaMap.put(GENERIC_WRAPPER, schemaObj);

            // The file is written after caching; a write failure is only logged and the schema is
            // still returned.
            generateGenericWrapperSchemaFile(schemaStr);
        }
        return schemaObj;
    }

    public void setGenerateSchemas(boolean genSchema) {
        generateSchemas = genSchema;
    }

    /**
     * cs must not be null because toString() is called on it; the name is resolved again at each
     * getBytes call.
     */
    public void setCharset(Charset cs) {
        charset = cs.toString();
    }

    public void setSchemaDirectory(String dir) {
        schemaDirectory = dir;
    }

    public void setTreatAllColumnsAsStrings(boolean allColumnsAsStrings) {
        this.treatAllColumnsAsStrings = allColumnsAsStrings;
    }

    public void setMapLargeNumbersAsStrings(boolean treatAsStrings) {
        this.mapLargeNumbersAsStrings = treatAsStrings;
    }
    public void setEnableDecimalLogicalType(boolean edlt) {
        this.enableDecimalLogicalType = edlt;
    }
    public void setEnableTimestampLogicalType(boolean etlt) {
        this.enableTimestampLogicalType = etlt;
    }
    public void setOracleNumberPrecision(int precision) {
        this.oracleNumberPrecision = precision;
    }
    public void setOracleNumberScale(int scale) {
        this.oracleNumberScale = scale;
    }

    public void setGenericWrapperUseFingerprint(boolean useFingerprint) {
        this.genericWrapperUseFingerprint = useFingerprint;
    }

    public void setVersionAvroSchemas(boolean versionSchemas) {
        this.versionAvroSchemas = versionSchemas;
    }

    public void setMetaCols(List<MetaColumn>metaColumns) {
        this.metaCols = metaColumns;
    }
    public void setMetaColEnabled(boolean isEnabled) {
        this.isMetaColEnabled = isEnabled;
    }

    public void setIncludeIsMissingFields(boolean include) {
        this.includeIsMissingFields = include;
    }

    public void setIncludeFieldMask(boolean includeFieldMask) {
        this.includeFieldMask = includeFieldMask;
    }

    /**
     * Replaces the cache with an empty map, discarding every cached schema, including the generic
     * wrapper.
     */
    public void init() {
        schemaMap = new HashMap<>();
    }

    /**
     * Adds the record's header fields, either from configured meta columns or from a fixed default
     * set.
     */
    protected void addMetadataElements(SchemaBuilder.FieldAssembler<Schema> fa) {

        // configured meta columns replace the default metadata fields
        if (isMetaColEnabled && metaCols != null) {
            for (MetaColumn col : metaCols) {
                // STRING, LONG, MAP and LIST value types each yield a nullable field; any other
                // value type adds no field at all.
                switch (col.getValueType()) {
                    case STRING:
                        fa.optionalString(col.getFieldName());
                        break;
                    case LONG:
                        // The LONG meta value is annotated as timestamp-micros, meaning
                        // microseconds since the Unix epoch.
                        Schema timestampMicroType = LogicalTypes.timestampMicros()
                                .addToSchema(Schema.create(Schema.Type.LONG));
                        fa.name(col.getFieldName())
                                .type().unionOf()
                                .nullType().and()
                                .type(timestampMicroType).endUnion().nullDefault();
                        break;
                    case MAP:
                        // create a map with string values
                        fa.name(col.getFieldName()).type().unionOf().nullType().and().map().values().stringType().endUnion().nullDefault();
                        break;
                    case LIST:
                        fa.name(col.getFieldName())
                                .type().unionOf()
                                .nullType().and()
                                .array().items().stringType()
                                .endUnion().nullDefault();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Default header fields are required strings, so op_ts and current_ts are carried as
            // text rather than as timestamps.
            fa.requiredString("table");
            fa.requiredString("op_type");
            fa.requiredString("op_ts");
            fa.requiredString("current_ts");
            fa.requiredString("pos");

            // primary_keys has no default, so every record must carry it and schema resolution
            // cannot fill it in.
            fa.name("primary_keys")
                    .type().array().items().stringType().noDefault();
            // An empty map supplies the default, so a reader missing tokens gets {}.
            Map<String, String> map = new HashMap<>();
            fa.name("tokens")
                    .type().map().values().stringType().mapDefault(map);
        }
    }

    /**
     * Maps one column to one field named by its original column name; each branch yields a
     * nullable field with a null default. The precedence is all-strings, then decimal logical
     * type, then large-numbers-as-strings, then the native Avro type.
     */
    protected void addColumnSchemaElement(SchemaBuilder.FieldAssembler<Schema> fa, ColumnMetaData cMeta) {
        if (treatAllColumnsAsStrings)
            fa.optionalString(cMeta.getOriginalColumnName());
        else {
            switch (cMeta.getDataType().getGGDataType()) {
                case GG_ASCII_V:
                case GG_ASCII_F: {
                    // ASCII columns are classified by subtype; with the defaults, a float subtype
                    // becomes bytes with logical type decimal(164,38).
                    if (enableDecimalLogicalType &&
                            cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT) {
                        // This is special case where we need to check the sub type instead of ggDataType..
                        Schema decimalType = LogicalTypes.decimal(oracleNumberPrecision, oracleNumberScale)
                                .addToSchema(Schema.create(Schema.Type.BYTES));
                        fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                    } else if (enableDecimalLogicalType &&
                            cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
                        // The column's own precision and scale are used here; for example,
                        // precision 10 and scale 2 give decimal(10,2). Precision is narrowed to
                        // int by a cast.
                        Schema decimalType = LogicalTypes.decimal((int)cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale())
                                .addToSchema(Schema.create(Schema.Type.BYTES));
                        fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                    } else if (cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT ||
                            cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
                        if (mapLargeNumbersAsStrings) {
                            // if "map to strings", we still need to differentiate between Oracle number and a JSON string
                            // do that with an Avro special property, "origtype"
                            fa.name(cMeta.getOriginalColumnName()).prop("origtype", "number").type().unionOf()
                                    .nullType().and().stringType().endUnion().nullDefault();
                        } else {
                            fa.optionalDouble(cMeta.getOriginalColumnName());
                        }
                    } else if (cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY) { // treat as a byte[]
                        fa.optionalBytes(cMeta.getOriginalColumnName());
                    } else {
                        // Any other ASCII subtype is treated as character data.
                        fa.optionalString(cMeta.getOriginalColumnName());
                    }
                    break;
                }
                case GG_DOUBLE_V:
                case GG_DOUBLE_F:
                case GG_DOUBLE:
                case GG_IEEE_DOUBLE: {
                    // Every double-family type maps straight to a nullable Avro double.
                    fa.optionalDouble(cMeta.getOriginalColumnName());
                    break;
                }
                case GG_REAL:
                case GG_IEEE_REAL: {
                    // Real types map to the 32-bit Avro float.
                    fa.optionalFloat(cMeta.getOriginalColumnName());
                    break;
                }
                case GG_64BIT_S: {
                    // A positive scale means fractional digits; with scale 2 and both flags off,
                    // the column becomes a double, while scale 0 or less gives a long.
                    if (cMeta.getDataType().getScale() > 0) {
                        if (enableDecimalLogicalType) {
                            Schema decimalType = LogicalTypes.decimal((int)cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale())
                                    .addToSchema(Schema.create(Schema.Type.BYTES));
                            fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                        } else {
                            if (mapLargeNumbersAsStrings) {
                                fa.name(cMeta.getOriginalColumnName()).prop("origtype", "number").type().unionOf()
                                        .nullType().and().stringType().endUnion().nullDefault();
                            } else {
                                fa.optionalDouble(cMeta.getOriginalColumnName());
                            }
                        }
                    } else
                        fa.optionalLong(cMeta.getOriginalColumnName());
                    break;
                }
                case GG_64BIT_U: {
                    // No scale check here: an unsigned 64-bit value can exceed Long.MAX_VALUE, so
                    // this branch never produces a long.
                    if (enableDecimalLogicalType) {
                        Schema decimalType = LogicalTypes.decimal((int)cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale())
                                .addToSchema(Schema.create(Schema.Type.BYTES));
                        fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                    } else {
                        if (mapLargeNumbersAsStrings) {
                            fa.name(cMeta.getOriginalColumnName()).prop("origtype", "number").type().unionOf()
                                    .nullType().and().stringType().endUnion().nullDefault();
                        } else {
                            // only option is to treat as a double and concede that there will be
                            // loss of precision..
                            fa.optionalDouble(cMeta.getOriginalColumnName());
                        }
                    }
                    break;
                }
                case GG_16BIT_S:
                case GG_16BIT_U:
                case GG_32BIT_S:
                case GG_32BIT_U: {

                    // Same rules as the signed 64-bit case; integral values are widened to long
                    // whatever their bit width.
                    if (cMeta.getDataType().getScale() > 0) {
                        if (enableDecimalLogicalType) {
                            Schema decimalType = LogicalTypes.decimal((int)cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale())
                                    .addToSchema(Schema.create(Schema.Type.BYTES));
                            fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                        } else {
                            if (mapLargeNumbersAsStrings) {
                                fa.name(cMeta.getOriginalColumnName()).prop("origtype", "number").type().unionOf()
                                        .nullType().and().stringType().endUnion().nullDefault();
                            } else {
                                fa.optionalDouble(cMeta.getOriginalColumnName());
                            }
                        }
                    } else
                        fa.optionalLong(cMeta.getOriginalColumnName());
                    break;
                }
                case GG_DEC_TSS:
                case GG_DEC_TSE:
                case GG_DEC_LSS:
                case GG_DEC_LSE:
                case GG_DEC_U:
                case GG_DEC_PACKED: {
                    // Decimal-encoded types take the decimal, string or double mapping regardless
                    // of their scale.
                    if (enableDecimalLogicalType) {
                        Schema decimalType = LogicalTypes.decimal((int)cMeta.getDataType().getPrecision(), cMeta.getDataType().getScale())
                                .addToSchema(Schema.create(Schema.Type.BYTES));
                        fa.name(cMeta.getOriginalColumnName()).type().unionOf().nullType().and().type(decimalType).endUnion().nullDefault();
                    } else {
                        if (mapLargeNumbersAsStrings) {
                            fa.name(cMeta.getOriginalColumnName()).prop("origtype", "number").type().unionOf()
                                    .nullType().and().stringType().endUnion().nullDefault();
                        } else {
                            fa.optionalDouble(cMeta.getOriginalColumnName());
                        }
                    }
                    break;
                }
                case GG_DATETIME:
                case GG_DATETIME_V: {
                    // Only the schema type changes here; values written against it must already be
                    // microseconds since the epoch.
                    if (enableTimestampLogicalType) {
                        Schema timestampMicroType = LogicalTypes.timestampMicros()
                                .addToSchema(Schema.create(Schema.Type.LONG));
                        fa.name(cMeta.getOriginalColumnName())
                                .type().unionOf().nullType().and().type(timestampMicroType).endUnion().nullDefault();
                    } else {
                        fa.optionalString(cMeta.getOriginalColumnName());
                    }
                    break;
                }
                default:
                    // Any data type not listed above falls back to a nullable string.
                    fa.optionalString(cMeta.getOriginalColumnName());
                    break;

            }
        }
    }

    /**
     * Writes the versioned copy first, if enabled, then <dir>/<table original name>.avsc; for
     * example "./dirdef" and table T1 give "./dirdef/T1.avsc". Neither file is written when
     * generateSchemas is false.
     */
    protected void generateSchemaFile(TableMetaData tMeta, String theSchema) {
        if (generateSchemas) {
            generateVersionSchemaFile(tMeta, theSchema);
            FileOutputStream fos = null;
            StringBuilder sb = new StringBuilder();
            int size = schemaDirectory.length();
            sb.append(schemaDirectory);
            // A trailing '/' or '\' is kept as is, so "./dirdef/" and "./dirdef" produce the same
            // path.
            if (schemaDirectory.charAt(size - 1) != '/' && schemaDirectory.charAt(size - 1) != '\\') {
                sb.append("/");
            }
            sb.append(tMeta.getTableName().getOriginalName());
            sb.append(".avsc");
            String avroFileName = sb.toString();

            logger.info("Outputting Avro schema for table [" + tMeta.getTableName().getOriginalName()
                    + "] to file [" + avroFileName + "].");

            File file = new File(avroFileName);

            try {
                // Opening truncates an existing file of the same name; a missing directory makes
                // this throw, which the catch below handles.
                fos = new FileOutputStream(file);

                if (charset == null) {
                    fos.write(theSchema.getBytes());
                } else {
                    fos.write(theSchema.getBytes(charset));
                }
            } catch (Exception e) {
                logger.error("Failed to write Avro schema to file [" + avroFileName + "].", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        logger.error("Failed to close Avro schema file [" + avroFileName + "].");
                    }
                }
            }
        } else {
            logger.info("The Avro schema for table [" + tMeta.getTableName().getOriginalName()
                    + "] was not output to a file, per the configuration.");
        }
    }

    /**
     * Writes <dir>/<table>_<yyyy-MM-dd_HH-mm-ss.SSS>.avsc, so each schema version gets its own
     * file instead of overwriting the previous one.
     */
    protected void generateVersionSchemaFile(TableMetaData tMeta, String theSchema) {
        if (versionAvroSchemas) {
            FileOutputStream fos = null;
            StringBuilder sb = new StringBuilder();
            int size = schemaDirectory.length();
            sb.append(schemaDirectory);
            if (schemaDirectory.charAt(size - 1) != '/' && schemaDirectory.charAt(size - 1) != '\\') {
                sb.append("/");
            }
            sb.append(tMeta.getTableName().getOriginalName());
            sb.append("_");
            sb.append(generateTimeStamp());
            sb.append(".avsc");
            String avroFileName = sb.toString();

            logger.info("Outputting versioned Avro schema for table ["
                    + tMeta.getTableName().getOriginalName()
                    + "] to file [" + avroFileName + "].");

            File file = new File(avroFileName);

            try {
                fos = new FileOutputStream(file);

                if (charset == null) {
                    fos.write(theSchema.getBytes());
                } else {
                    fos.write(theSchema.getBytes(charset));
                }
            } catch (Exception e) {
                logger.error("Failed to write versioned Avro schema to file [" + avroFileName + "].", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        logger.error("Failed to close Avro schema file [" + avroFileName + "].");
                    }
                }
            }
        }
    }

    /**
     * Writes <dir>/generic_wrapper.avsc; it is called only when the wrapper is first built after
     * init().
     */
    private void generateGenericWrapperSchemaFile(String theSchema) {
        if (generateSchemas) {
            StringBuilder sb = new StringBuilder();
            int size = schemaDirectory.length();
            sb.append(schemaDirectory);
            if (schemaDirectory.charAt(size - 1) != '/' && schemaDirectory.charAt(size - 1) != '\\') {
                sb.append("/");
            }
            sb.append(GENERIC_WRAPPER);
            sb.append(".avsc");

            logger.info("Outputing the generic wrapper Avro schema to file [" + sb.toString() + "].");

            File file = new File(sb.toString());

            FileOutputStream fos = null;

            // Opening is attempted separately so that a failure returns early, which guarantees
            // fos is non-null in the finally block below.
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                logger.error("Failed to write generic wrapper Avro schema to file ["
                        + sb.toString() + "].", e);
                return;
            }

            try {
                if (charset == null) {
                    fos.write(theSchema.getBytes());
                } else {
                    fos.write(theSchema.getBytes(charset));
                }
            } catch (IOException ioe) {
                logger.error("Failed to write Avro generic wrapper schema to file ["
                        + sb.toString() + "].", ioe);
            } finally {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    logger.error("Failed to close Avro schema file [" + sb.toString() + "].");
                }
            }

        } else {
            logger.info("The Avro generic wrapper schema was not output to a file, per the configuration.");
        }
    }

    /**
     * Joins the catalog and schema names with a dot; for example, catalog C and schema S give
     * "C.S", schema S alone gives "S", and neither gives "".
     */
    protected String generateNamespace(TableName tn) {
        StringBuilder sb = new StringBuilder();

        if (tn.hasCatalogName()) {
            sb.append(tn.getOriginalCatalogName());
            sb.append(".");
        }
        if (tn.hasSchemaName()) {
            sb.append(tn.getOriginalSchemaName());
        }
        return sb.toString();
    }

    /**
     * The name must equal the key under which the schema was cached; unknown names are ignored,
     * and schemaMap must already exist.
     */
    public void metadataChange(String name) {
        if (schemaMap.containsKey(name)) {
            logger.info("Removing the Avro schema for table [" + name
                    + "] from the map of generated schemas because of a metadata change event.  "
                    + "The Avro schema will be regenerated on the next operation for this table.");

            schemaMap.remove(name);
        }
    }

    private String generateTimeStamp() {
        // A new formatter per call avoids sharing SimpleDateFormat state; it uses the JVM's
        // default time zone, and its millisecond field makes close calls distinct.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
        return sdf.format(new Date());
    }
}
