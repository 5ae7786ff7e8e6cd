/*
 * Turns each captured database operation into an Avro GenericRecord and writes its binary form
 * into output stream 0 of an NgBAOSFormattedData. init must run first, because it builds and
 * configures the AvroOperationSchemaGenerator that formatOp uses to fetch each table's schema.
 * formatOp fills the metadata fields, then the nested before and after column records, chosen by
 * operation type. It then serializes the record, either plainly or inside a generic wrapper
 * message, records the schema fingerprint and appends the configured delimiter. Transaction begin
 * and end produce no output.
 */
package oracle.goldengate.format.avro;

import java.nio.charset.Charset;
import java.util.List;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration fields such as charset, lineDelimiter and the op keys come from the AvroFormatter
 * superclass through super.init.
 */
public class AvroOperationFormatter extends AvroFormatter {
	private static final Logger logger = LoggerFactory.getLogger(AvroOperationFormatter.class);

	private EncoderFactory encoderFactory = null;
	private BinaryEncoder binaryEncoder = null;

	/**
	 * This method gets call when the Avro formatter is initialized.
	 *
	 * @param conf
	 *            A Ds configuration object that is populated from reading in the Properties.
	 * @param meta
	 *            A metadata object that is used to retrieve the database, table, and column metadata.
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		// First read in all the configuration properties
		super.init(conf, meta);

		// Validate that necessary configuration has been set
		if (this.charset == null) {
			// Charset.forName below needs a charset name, so UTF-8 is used when none is
			// configured.
			this.charset = "UTF-8";
		}

		// Each formatter settings field shown is copied into the generator before its init call,
		// so the generated schemas match how records are filled. For example,
		// includeIsMissingFields both adds the boolean fields to the schema and makes
		// formatBeforeValues put them. If the two disagreed, GenericData.Record.put would reject
		// an unknown field name.
		this.avroSchemaGenerator = new AvroOperationSchemaGenerator();
		this.avroSchemaGenerator.setGenerateSchemas(this.generateSchemas);
		this.avroSchemaGenerator.setSchemaDirectory(this.schemaDirectory);
		this.avroSchemaGenerator.setCharset(Charset.forName(this.charset));
		this.avroSchemaGenerator.setTreatAllColumnsAsStrings(this.treatAllColumnsAsStrings);
		this.avroSchemaGenerator.setMapLargeNumbersAsStrings(this.mapLargeNumbersAsStrings);
		this.avroSchemaGenerator.setGenericWrapperUseFingerprint(this.genericWrapperUseFingerprint);
		this.avroSchemaGenerator.setVersionAvroSchemas(this.versionAvroSchemas);
		this.avroSchemaGenerator.setEnableDecimalLogicalType(this.enableDecimalLogicalType);
		this.avroSchemaGenerator.setEnableTimestampLogicalType(this.enableTimestampLogicalType);
		this.avroSchemaGenerator.setOracleNumberPrecision(this.oracleNumberPrecision);
		this.avroSchemaGenerator.setOracleNumberScale(this.oracleNumberScale);
		this.avroSchemaGenerator.setIncludeIsMissingFields(this.includeIsMissingFields);

		// Configure the meta-columns in the schema generator when enabled
		if (isMetaColumnsEnabled()) {
			this.avroSchemaGenerator.setMetaColEnabled(isMetaColumnsEnabled());
			this.avroSchemaGenerator.setMetaCols(this.metaColFactory.getUnresolvedMetaColumns());
		}

		this.avroSchemaGenerator.init();

		// Write out configuration info
		if (logger.isInfoEnabled()) {
			final StringBuilder sb = new StringBuilder();

			sb.append("**** Begin Avro Operation Formatter - Configuration Summary ****");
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

			if (treatAllColumnsAsStrings) {
				sb.append("  Column type mapping has been configured to treat all source columns as Avro strings.");
			} else {
				sb.append("  Column type mapping has been configured to map source column types to an appropriate corresponding Avro type.");
				sb.append(System.lineSeparator());

				if (enableDecimalLogicalType) {
					sb.append("    Large number fields will be mapped as Avro Decimal logical types.");
					sb.append(System.lineSeparator());
					sb.append("    The scale for Oracle Number datatypes is set to [");
					sb.append(oracleNumberScale);
					sb.append("].");
				} else if (mapLargeNumbersAsStrings) {
					sb.append("    Large number fields will be mapped as Avro strings so as not to lose precision.");
				} else {
					sb.append("    Large number fields will be mapped as Avro doubles and may result in a loss of precision.");
				}
			}
			sb.append(System.lineSeparator());

			if (enableTimestampLogicalType) {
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

			// An empty delimiter means nothing is appended after each message.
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

			sb.append("**** End Avro Operation Formatter - Configuration Summary ****");
			sb.append(System.lineSeparator());
			logger.info(sb.toString());
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
		// Each operation is formatted on its own in formatOp, so a transaction boundary writes
		// nothing.
		return;
	}

	/**
	 * Formats a DsOperation into a generic Avro record and serializes it into the output.
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {
		try {
			// The output must be an NgBAOSFormattedData. Any other type throws ClassCastException,
			// which the catch below logs and rethrows.
			final NgBAOSFormattedData baosFormattedData = (NgBAOSFormattedData) output;

			// The generator caches one schema object per original table name, so only the first
			// operation for a table builds the schema.
			final AvroSchemaObject schemaObj = this.avroSchemaGenerator.generateSchema(tMeta);
			// The schema text is attached to the output only while the cached object reports
			// itself new. unNew then clears that, so later operations for the same table carry
			// just the payload.
			if (schemaObj.isNew()) {
				baosFormattedData.setSchemaString(schemaObj.getSchemaString());
				schemaObj.unNew();
			}

			// Creates a generic Avro record
			GenericRecord rec = new GenericData.Record(schemaObj.getSchema());

			// Populate the operation meta-fields
			this.formatOperationMetadata(op.getOperationType(), op, tMeta, rec);

			// An insert fills only after, a delete only before, and an update both. The unused
			// side stays null in the record.
			if (op.getOperationType().isInsert()) {
				this.formatAfterValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
			} else if (op.getOperationType().isDelete()) {
				this.formatBeforeValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
			} else if (op.getOperationType().isUpdate()) {
				this.formatBeforeValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
				this.formatAfterValuesOp(tx, op, tMeta, rec, schemaObj.getSchema());
			} else if (op.getOperationType().isTruncate()) {
				// Truncates carry no before or after column data.
			} else {
				// An unrecognized type is only logged; the record is still serialized with its
				// metadata fields and null before and after.
				logger.warn("The Avro Formatter encounted an unknown operation [" + op.getOperationType() + "].");
			}

			if (this.wrapMessagesInGenericAvroMessage) {
				serializeWrappedAvroMessage(rec, schemaObj, baosFormattedData.getByteArrayOutputStream(0), tMeta, baosFormattedData);
			} else {
				this.serializeAvroMessage(rec, schemaObj.getSchema(), baosFormattedData.getByteArrayOutputStream(0));
			}
			// The fingerprint is set in both the wrapped and unwrapped cases and comes from the
			// table schema object, not from any wrapper.
			baosFormattedData.setPayloadSchemaFingerprint(schemaObj.getFingerprint());
			// The delimiter goes after the serialized message, so each message in the stream is
			// followed by it.
			this.insertLineDelimiter(baosFormattedData.getByteArrayOutputStream(0));

		} catch (Exception e) {
			logger.error("The Avro Formatter formatOp operation failed.", e);
			// Rethrowing after logging lets the caller see the failure rather than receive partial
			// output.
			throw e;
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
		// Nothing is written at transaction end; see beginTx.
		return;
	}

	// Populates Avro Nodes for the delete and update operation types
	private void formatBeforeValuesOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec, Schema rootSchema) {
		// The before field's schema is a union, for example [null, columns]. The loop picks the
		// branch named columns, here the second one, as the type of the nested record.
		Schema columnsSchema = null;
		List<Schema> list = rootSchema.getField("before").schema().getTypes();
		for (final Schema schema : list) {
			// Select the 'columns' schema
			if (schema.getName().equals("columns")) {
				columnsSchema = schema;
				break;
			}
		}
		if (columnsSchema == null) {
			logger.error("Columns schema for before is not found.");
		}

		// The nested record is filled from the before images and stored under the before field of
		// the outer record.
		GenericRecord columnsRec = new GenericData.Record(columnsSchema);
		this.formatBeforeValues(tx, op, tMeta, columnsRec);
		rec.put("before", columnsRec);
	}
	
	private void formatAfterValuesOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec, Schema rootSchema) {
		// Same branch selection as formatBeforeValuesOp, applied to the after union.
		Schema columnsSchema = null;
		List<Schema> list = rootSchema.getField("after").schema().getTypes();
		for (final Schema schema : list) {
			// Select the 'columns' schema
			if (schema.getName().equals("columns")) {
				columnsSchema = schema;
				break;
			}
		}
		if (columnsSchema == null) {
			logger.error("Columns schema for after is not found.");
		}

		// The nested record is filled from the after images and stored under the after field of
		// the outer record.
		GenericRecord columnsRec = new GenericData.Record(columnsSchema);
		this.formatAfterValues(tx, op, tMeta, columnsRec);
		rec.put("after", columnsRec);
	}

	/*
	 * Maps before row data in the op to the 'columns' record in the generic Avro message.
	 */
	private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
		// Columns are matched to metadata by position, so the i-th column of the operation must
		// line up with the i-th column of the table metadata.
		int cIndex = 0;
		for (final DsColumn col : op.getColumns()) {
			final ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

			final DsColumn beforeCol = col.getBefore();
			// A missing before image or a null value leaves the field unset, so it serializes as
			// null. Only real values go through formatColumnValue.
			if (beforeCol != null && !beforeCol.isValueNull()) {
				this.formatColumnValue(cMeta, beforeCol, rec);
			}

			if (this.includeIsMissingFields) {
				// Missing is true only when no before column object exists. A present column
				// holding a null value gives false. For example, with no before image for column
				// ID, the field ID plus the ISMISSING suffix is set to true.
				if (beforeCol == null) {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
				} else {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
				}
			}
		}
	}

	/*
	 * Maps after row data in the op to the 'columns' record in the generic Avro message.
	 */
	private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
		// Same positional matching as formatBeforeValues, applied to the after images.
		int cIndex = 0;
		for (final DsColumn col : op.getColumns()) {
			final ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

			final DsColumn afterCol = col.getAfter();
			// As with before images, absent or null after values leave the field null.
			if (afterCol != null && !afterCol.isValueNull()) {
				this.formatColumnValue(cMeta, afterCol, rec);
			}

			if (this.includeIsMissingFields) {
				// The missing flag reflects only whether an after column object exists, not
				// whether its value is null.
				if (afterCol == null) {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
				} else {
					rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
				}
			}
		}
	}
}
