/*
 * Turns each captured row operation into an Avro GenericRecord built against a per-table schema,
 * and hands it on as an object payload rather than as encoded bytes. init must run first: it sets
 * a default charset, configures an operation-style schema generator from the inherited settings,
 * and logs a configuration summary. formatOp then gets the table's schema from the generator and
 * passes the schema text to the output only while the schema object is flagged new. It writes the
 * operation metadata, then fills nested "before" and/or "after" column records depending on the
 * operation type. The transaction begin and end hooks do nothing, so each operation yields a
 * record of its own.
 */
package oracle.goldengate.format.avro;

import java.nio.charset.Charset;
import java.util.List;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroHDFSOperationFormatter extends AvroFormatter {
    private static final Logger logger = LoggerFactory.getLogger(AvroHDFSOperationFormatter.class);

    private EncoderFactory       encoderFactory = null;
    private BinaryEncoder        binaryEncoder  = null;
    
    @Override
    public NgFormattedData createNgFormattedData() {
        // Depends on init having already replaced a null charset with UTF-8, because
        // Charset.forName throws IllegalArgumentException when given null.
        NgObjectFormattedData formattedData = new NgObjectFormattedData(Charset.forName(charset));
        // Labels the schema text in this output with "avsc", the usual extension for Avro schema
        // files.
        formattedData.setSchemaSuffix("avsc");

        return formattedData;
    }

    /**
	 * Wrapping in a generic Avro message is not supported by this formatter,
	 * so enabling it is rejected.
	 **/
	@Override
	public void setWrapMessageInGenericAvroMessage(String wrapMessagesInGenericAvroMessageString) {
		// Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" is
		// rejected here, while null, "yes" or "1" parse as false and pass through.
		boolean wrapInGeneric = Boolean.parseBoolean(wrapMessagesInGenericAvroMessageString);
		if (wrapInGeneric) {
			throw new ConfigException(
					"The Avro HDFS Operation Formatter does not support wrapping in a generic Avro message.  Please modify configuration.");
		}
		// Only values that parse to true stop above; every other value goes to the parent
		// unchanged, to be stored as usual.
		super.setWrapMessageInGenericAvroMessage(wrapMessagesInGenericAvroMessageString);
	}
    

    /**
     *
     * Initializes the Avro Formatter.
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        // The parent initialization runs before any inherited field is read below.
        super.init(conf, meta);

        // The UTF-8 default applies both to the generator's charset and to the charset that
        // createNgFormattedData later passes to Charset.forName.
        if (this.charset == null) {
            this.charset = "UTF-8";
        }

        // A new generator replaces any inherited one, and each setter below copies one inherited
        // setting onto it.
        avroSchemaGenerator = new AvroOperationSchemaGenerator();

        avroSchemaGenerator.setGenerateSchemas(this.generateSchemas);
        avroSchemaGenerator.setSchemaDirectory(this.schemaDirectory);
        avroSchemaGenerator.setCharset(Charset.forName(this.charset));
        avroSchemaGenerator.setTreatAllColumnsAsStrings(this.treatAllColumnsAsStrings);
        avroSchemaGenerator.setMapLargeNumbersAsStrings(this.mapLargeNumbersAsStrings);
        avroSchemaGenerator.setGenericWrapperUseFingerprint(this.genericWrapperUseFingerprint);
        avroSchemaGenerator.setVersionAvroSchemas(this.versionAvroSchemas);
        avroSchemaGenerator.setEnableDecimalLogicalType(this.enableDecimalLogicalType);
        avroSchemaGenerator.setEnableTimestampLogicalType(this.enableTimestampLogicalType);
        avroSchemaGenerator.setOracleNumberPrecision(this.oracleNumberPrecision);
        avroSchemaGenerator.setOracleNumberScale(this.oracleNumberScale);
        avroSchemaGenerator.setIncludeIsMissingFields(includeIsMissingFields);

        // The meta-column settings are handed over only when meta columns are enabled; otherwise
        // the generator keeps its own defaults for them.
        if (this.isMetaColumnsEnabled()) {
            avroSchemaGenerator.setMetaColEnabled(this.isMetaColumnsEnabled());
            avroSchemaGenerator.setMetaCols(this.metaColFactory.getUnresolvedMetaColumns());
        }

        // The generator is initialised only after every setter has run, so it starts with the full
        // configuration.
        avroSchemaGenerator.init();

        // The summary is built only when INFO logging is on, so no strings are assembled
        // otherwise.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();

            sb.append("**** Begin Avro HDFS Operation Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            sb.append("  Operation types are always included in the Avro formatter output.");
            sb.append(System.lineSeparator());
            sb.append("    The key for insert operations is [");
            sb.append(this.insertOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for update operations is [");
            sb.append(this.updateOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for delete operations is [");
            sb.append(this.deleteOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for truncate operations is [");
            sb.append(this.truncateOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());

            if (this.treatAllColumnsAsStrings) {
                sb.append("  Column type mapping has been configured to treat all source columns as Avro strings.");
            } else {
                sb.append(
                        "  Column type mapping has been configured to map source column types to an appropriate corresponding Avro type.");
                sb.append(System.lineSeparator());

                // The decimal logical type takes precedence: when it and mapLargeNumbersAsStrings
                // are both true, the summary reports decimal mapping and never reaches the
                // string-or-double choice.
                if (this.enableDecimalLogicalType) {
                    sb.append("    Large number fields will be mapped as Avro Decimal logical types.");
                    sb.append(System.lineSeparator());
                    sb.append("    The scale for Oracle Number datatypes is set to [");
                    sb.append(this.oracleNumberScale);
                    sb.append("].");
                } else {
                    if (this.mapLargeNumbersAsStrings) {
                        sb.append("    Large number fields will be mapped as Avro strings so as not to lose precision.");
                    } else {
                        sb.append(
                                "    Large number fields will be mapped as Avro doubles and may result in a loss of precision.");
                    }
                }
            }

            sb.append(System.lineSeparator());

            if (this.enableTimestampLogicalType) {
                sb.append("    DateTime types will be mapped to Avro Timestamp logical types.");
            } else {
                sb.append("    DateTime types will be mapped to strings.");
            }

            sb.append(System.lineSeparator());

            if (this.generateSchemas) {
                sb.append("  Created Avro schemas will be output to the directory [");
                sb.append(this.schemaDirectory);
                sb.append("].");
                sb.append(System.lineSeparator());
                sb.append("  Created Avro schemas will be encoded using the [");
                // The charset shown here is the one in effect after defaulting, so an unset
                // charset appears as UTF-8.
                sb.append(this.charset);
                sb.append("] character set.");
                sb.append(System.lineSeparator());

                if (this.versionAvroSchemas) {
                    sb.append("  Created Avro schemas will contain a versioning timestamp.");
                } else {
                    sb.append("  Created Avro schemas will not contain a versioning timestamp.");
                }
            } else {
                sb.append("  Avro schemas will not be printed.");
            }

            sb.append(System.lineSeparator());

            if (this.wrapMessagesInGenericAvroMessage) {
                sb.append("  Avro operation messages will be wrapped inside a generic Avro message.");
                sb.append(System.lineSeparator());

                if (this.genericWrapperUseFingerprint) {
                    sb.append("    The generic Avro wrapper message will use the schema fingerprint as the identifier.");
                } else {
                    sb.append("    The generic Avro wrapper message will use the schema string hash code as the identifier.");
                }
            } else {
                sb.append("  Avro operation messages will not be wrapped inside a generic Avro message.");
            }

            sb.append(System.lineSeparator());

            // lineDelimiter is expected to be non-null here; an empty string is reported as "no
            // delimiter".
            if (this.lineDelimiter.isEmpty()) {
                sb.append("  No delimiter will be inserted after each generated Avro message.");
            } else {
                sb.append("  The delimiter [");
                sb.append(this.lineDelimiter);
                sb.append("] will be inserted after each generated Avro message.");
            }

            sb.append(System.lineSeparator());

            if (this.useIso8601Format) {
                sb.append("  The current timestamp will be in ISO-8601 format.");
            } else {
                sb.append("  The current timestamp will not be in ISO-8601 format.");
            }

            sb.append(System.lineSeparator());

            if (this.includeIsMissingFields) {
                sb.append(
                        "  Avro messages will include an additional boolean field for each data field to determine if a source value is missing.");
            } else {
                sb.append(
                        "  Avro messages will not include an additional boolean field for each data field to determine if a source value is missing.");
            }

            sb.append(System.lineSeparator());

        sb.append("**** End Avro HDFS Operation Formatter - Configuration Summary ****");
        sb.append(System.lineSeparator());

        logger.info(sb.toString());
    }
    }

    /**
     * No per-transaction state is kept, so there is nothing to open.
     */
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
    }

    /**
     * In this implementation, output is an <code>NgObjectFormattedData</code>
     * holding the generated Avro record.
     * 
     * @throws Exception
     *             
     */
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output)
            throws Exception{
        // Any failure is logged with its stack trace and then rethrown unchanged, so the caller
        // still sees the original exception.
        try {
            // The output must be the NgObjectFormattedData made by createNgFormattedData; any
            // other type throws ClassCastException, which is logged and rethrown below.
            NgObjectFormattedData objectFormattedData = (NgObjectFormattedData) output;

            AvroSchemaObject schemaObj = this.avroSchemaGenerator.generateSchema(tMeta);

            // The schema text goes out only while the schema object is flagged new, and unNew
            // clears the flag. For example, the first insert on a table carries the schema string,
            // while a second insert on the same table sets only the Schema object.
            if (schemaObj.isNew()) {
                objectFormattedData.setSchemaString(schemaObj.getSchemaString());
                schemaObj.unNew();
            }
            objectFormattedData.setSchema(schemaObj.getSchema());
            
            // The record follows the full table schema, and any field that is never put stays
            // null, such as "after" on a delete.
            GenericRecord rec = new GenericData.Record(schemaObj.getSchema());
            formatOperationMetadata(op.getOperationType(), op, tMeta, rec);

            // Insert fills only "after", delete fills only "before", update fills both, and
            // truncate fills neither.
            if (op.getOperationType().isInsert()) {
                formatAfterValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
            } else if (op.getOperationType().isDelete()) {
                formatBeforeValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
            } else if (op.getOperationType().isUpdate()) {	
                formatBeforeValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
                formatAfterValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
            } else if (op.getOperationType().isTruncate()) {
                // Truncates carry only the operation metadata.
            } else {
                logger.warn("The Avro Formatter encounted an unknown operation [" + op.getOperationType() + "].");
            }
            // The record is attached whatever the branch, so unknown and truncate operations still
            // produce a record holding only the metadata.
            objectFormattedData.setObject(rec);

        } catch (Exception e) {
            logger.error("The Avro Formatter formatOp operation failed.", e);
            throw e;
        }
    }

    /**
     * There is no per-transaction state to close or flush.
     */
    public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
    }
    
    /**
     * The "before" field schema must be a union, since getTypes throws AvroRuntimeException for
     * any other type. Inside that union, the member record named "columns" supplies the schema for
     * the nested column record.
     */
    private void formatBeforeValuesOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec,  Schema rootSchema) {
        Schema columnsSchema = null;
        List<Schema> list = rootSchema.getField("before").schema().getTypes();
        for (Schema schema : list) {
        	if (schema.getName().equals("columns")) {
        		columnsSchema = schema;
        		break;
        	}
		}
       
        if (columnsSchema == null) {
        	logger.error("Columns schema for before is not found.");
        }

        // The column values are written into their own nested record, not into the root record.
        GenericRecord columnsRec = new GenericData.Record(columnsSchema);
        formatBeforeValues(tx, op, tMeta, columnsRec);
        // The nested record becomes the value of the root record's "before" field.
        rec.put("before", columnsRec); 
    }
    
    private void formatAfterValuesOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec, Schema rootSchema) {
        Schema columnsSchema = null;
        // This matches the before case, but reads the union that belongs to the "after" field.
        List<Schema> list = rootSchema.getField("after").schema().getTypes();
        for (Schema schema : list) {
        	if (schema.getName().equals("columns")) {
        		columnsSchema = schema;
        		break;
        	}
		}

        if (columnsSchema == null) {
        	logger.error("Columns schema for after is not found.");
        }

        GenericRecord columnsRec = new GenericData.Record(columnsSchema);
        formatAfterValues(tx, op, tMeta, columnsRec);
        // The filled column record becomes the value of the root record's "after" field.
        rec.put("after", columnsRec); 
    }
    
    /**
     * Operation columns are matched to table metadata by position, so the n-th column of the
     * operation uses column metadata n. Both lists must therefore be in the same order, and the
     * metadata must have at least as many entries as the operation.
     */
    private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
        int cIndex = 0;
        ColumnMetaData cMeta;

        for (DsColumn col : op.getColumns()) {
            cMeta = tMeta.getColumnMetaData(cIndex++);

            DsColumn beforeCol = col.getBefore();

            // An absent before image and a present image holding null both leave the value field
            // unset, which means null in the record.
            if ((beforeCol != null) && !beforeCol.isValueNull()) {
                formatColumnValue(cMeta, beforeCol, rec);
            }
            // The missing flag separates those two cases. A column with no before image gets true,
            // while a column whose before image holds null gets false. The flag field is named by
            // adding the ISMISSING suffix to the original column name.
            if (includeIsMissingFields) {
				if (beforeCol == null) {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, Boolean.TRUE);
				} else {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, Boolean.FALSE);
				}
			}
         }
    }

    /**
     * This is the after-image counterpart of formatBeforeValues, using the same positional pairing
     * with table metadata.
     */
    private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
        int cIndex = 0;
        ColumnMetaData cMeta;

        for (DsColumn col : op.getColumns()) {
            cMeta = tMeta.getColumnMetaData(cIndex++);
            DsColumn afterCol = col.getAfter();

            // A null value or an absent after image leaves the column's field null in the nested
            // record.
            if ((afterCol != null) && !afterCol.isValueNull()) {
                formatColumnValue(cMeta, afterCol, rec);
            }
            if (includeIsMissingFields) {
				// The flag is true only when the after image is absent; a present image whose
				// value is null still counts as not missing.
				if (afterCol == null) {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, Boolean.TRUE);
				} else {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, Boolean.FALSE);
				}
			}
        }
    }

}
