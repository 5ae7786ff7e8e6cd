/*
 * Turns each replicated operation into a flat JSON object of column values plus operation
 * metadata. It writes that object into a byte buffer of the formatted output. init sets the
 * charset default, prepares the row schema generator and logs the settings, so it must run before
 * formatOp. Each formatOp first asks the generator for the table's schema, then picks the before
 * or after image by operation type. A primary key update follows the configured pkHandling. In
 * delete-and-insert mode it yields two objects written to two separate buffers.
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
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRowFormatter extends JsonFormatter {

	private static final Logger logger = LoggerFactory.getLogger(JsonRowFormatter.class);
	
	/**
	 * Starts as ABEND and changes only through setPkUpdateHandling. formatOp and the configuration
	 * summary both read it.
	 */
	PkHandling pkHandling = PkHandling.PK_ABEND;

	public JsonRowFormatter() {
	}

	/**
	 * Each PkHandling constant decides whether the string matches its action. Matches are tried in
	 * the order ABEND, UPDATE, DELETE_INSERT. An unrecognised value logs a warning and falls back
	 * to ABEND rather than failing.
	 */
	public void setPkUpdateHandling(String handling) {
		if (PkHandling.PK_ABEND.compareAction(handling)) {
			pkHandling = PkHandling.PK_ABEND;
		}
		else if (PkHandling.PK_UPDATE.compareAction(handling)) {
			pkHandling = PkHandling.PK_UPDATE;
		}
		else if (PkHandling.PK_DELETE_INSERT.compareAction(handling)) {
			pkHandling = PkHandling.PK_DELETE_INSERT;		}
		else {
			logger.warn("The value in the Delimited Text Formatter of [" + handling
					+ "] for primary key handling is not valid.  The default behavior is to ABEND");
			pkHandling = PkHandling.PK_ABEND;			
		}
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);

		// With no charset configured the encoding becomes UTF-8, which the summary below reads
		// back by name.
		if (this.config.getCharset() == null)	this.config.setEncoding("UTF-8");
		// A generator already supplied is kept. Otherwise the row-schema generator is created. It
		// receives the same config object, so later config changes are visible to it.
		if (this.jsonSchemaGenerator == null) this.jsonSchemaGenerator = new JsonRowSchemaGenerator();

		this.jsonSchemaGenerator.setJsonFormatterConfig(this.config);

		// Meta columns are passed to the generator only when enabled, so the schema lists them
		// only then.
		if (this.isMetaColumnsEnabled()) 
			this.jsonSchemaGenerator.setMetaColumns(this.metaColFactory.getUnresolvedMetaColumns());

		// Runs after the config and meta columns are set, so initialisation sees them.
		this.jsonSchemaGenerator.init();

		// The whole summary is built only when info logging is on, avoiding the string work
		// otherwise.
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			
			sb.append("**** Begin JSON Row Formatter - Configuration Summary ****")
			.append(System.lineSeparator());

			if (this.config.getPrettyPrint())
				sb.append("  Created JSONs will be in pretty format, less compact but good human readability.");
			else
				sb.append("  Created JSONs will NOT be in pretty format, more compact but poor human readability.");
			sb.append(System.lineSeparator());

			sb.append("  The insert operation key has been set to [")
			.append(this.insertOpKey)
			.append("].")
			.append(System.lineSeparator());

			sb.append("  The update operation key has been set to [")
			.append(this.updateOpKey)
			.append("].")
			.append(System.lineSeparator());

			sb.append("  The delete operation key has been set to [")
			.append(this.deleteOpKey)
			.append("].")
			.append(System.lineSeparator());

			sb.append("  The truncate operation key has been set to [")
			.append(this.truncateOpKey)
			.append("].")
			.append(System.lineSeparator());

			sb.append("  Created JSONs will be encoded using the [")
			.append(this.config.getCharset().name())
			.append("] character set.")
			.append(System.lineSeparator());

			if (this.config.getTreatAllColumnsAsStrings())
				sb.append("  Column type mapping has been configured to treat all source columns as JSON strings.");
			else 
				sb.append("  Column type mapping has been configured to map source column types to an appropriate corresponding JSON type.");
			 sb.append(System.lineSeparator());
	
			if (this.config.getIso8601Format())
				sb.append("  The current timestamp will be in ISO-8601 format.");
			else
				sb.append("  The current timestamp will not be in ISO-8601 format.");
			 sb.append(System.lineSeparator());

			if ((this.config.getJsonDelimiter() != null) && !this.config.getJsonDelimiter().isEmpty())
				sb.append("  The formatter will include the delimiter")
				.append(" [")
				.append(this.config.getJsonDelimiter())
				.append("] after each created JSON.");
			else
				sb.append("  The formatter will not include a delimiter after each created JSON.");
			 sb.append(System.lineSeparator());

			if (this.config.getGenerateSchema()) {
				sb.append("  Created JSON schemas will be output to the directory [")
				.append(this.config.getSchemaDirectory())
				.append("].")
				.append(System.lineSeparator());

				if (this.config.getVersionSchemas())
					sb.append("    Created JSON schemas will be versioned using a time stamp.");
				else
					sb.append("    Created JSON schemas will not be versioned.");
			}
			else
				sb.append("  JSON schemas will not be generated.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludeTableName())
				sb.append("  Created JSONs will include a field for the table name.");
			else
				sb.append("  Created JSONs will not include a field for the table name.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludeOpType())
				sb.append("  Created JSONs will include a field for the operation type.");
			else
				sb.append("  Created JSONs will not include a field for the operation type.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludeOpTimestamp())
				sb.append("  Created JSONs will include a field for the operation timestamp.");
			else
				sb.append("  Created JSONs will not include a field for the operation timestamp.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludeCurrentTimestamp())
				sb.append("  Created JSONs will include a field for the current timestamp.");
			else
				sb.append("  Created JSONs will not include a field for the current timestamp.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludePosition())
				sb.append("  Created JSONs will include a field for the position.");
			else
				sb.append("  Created JSONs will not include a field for the position.");
			 sb.append(System.lineSeparator());

			if (this.config.getIncludePrimaryKeys())
				sb.append("  Created JSONs will include an array of primary keys.");
			else
				sb.append("  Created JSONs will not include an array of primary keys.");
			 sb.append(System.lineSeparator());

			 if (this.pkHandling == PkHandling.PK_ABEND)
				sb.append("  In the case of a primary key update the formatter will ABEND.");
			 else if (this.pkHandling == PkHandling.PK_UPDATE)
				sb.append("  In the case of a primary key update the formatter will treat it as a normal update.");
			 else if (this.pkHandling == PkHandling.PK_DELETE_INSERT)
				sb.append("  In the case of a primary key update the formatter will treat it as a delete and an insert.");
			 sb.append(System.lineSeparator());

			if (this.config.getOmitNullValues()) {
				sb.append("  JSON objects with values that are null will be omitted from output JSON messages.");
				
				// This extra line appears only when null omission is on as well, since it
				// qualifies that setting.
				if (this.config.getOmitNullValuesSpecialUpdateHandling()){
					sb.append(System.lineSeparator())
                    .append("    Null values will be propagated on updates where the before image value is not null (has value or is missing).");
                  
				}
			}
			else
				sb.append("  JSON objects with values that are null will be included in output JSON messages.");

			 sb.append(System.lineSeparator());
			 
			sb.append("**** End JSON Row Formatter - Configuration Summary ****");

			logger.info(sb.toString());
		}
	}

	/**
	 * Output must be an NgBAOSFormattedData: the cast fails otherwise. Any exception, including
	 * the ABEND for a key update, is logged and then rethrown to the caller.
	 */
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {
		try {
			JsonObject jsonObject, insertJsonObject;
			JsonWriter jsonWriter;
			JsonObjectBuilder jsonBuilder, insertJsonBuilder;
			NgBAOSFormattedData formatteddata = (NgBAOSFormattedData)output;

			// Schema generation runs before any row is built. It writes nothing after the table's
			// first operation.
			this.jsonSchemaGenerator.generateSchema(tMeta, formatteddata);

			jsonBuilder = this.getJsonProvider().createObjectBuilder();
			insertJsonBuilder = null;

			// Inserts carry only after-image values, since there is no before image to report.
			if (op.getOperationType().isInsert()) {
				internalFormatOp(tx, op, DsOperation.OpType.DO_INSERT, tMeta, jsonBuilder, this.insertOpKey);
				formatAfterValues(tx, op, tMeta, jsonBuilder);
			}
			else if (op.getOperationType().isPkUpdate()) {
				if (pkHandling == PkHandling.PK_ABEND) {
					logger.error("Primary key update encountered for table [" + tMeta.getTableName().getOriginalName()
						+ "] at position [" + op.getPosition() + "].  The JSON row formatter has been configured to ABEND.");

					throw new GGException("Primary key update encountered for table [" + tMeta.getTableName().getOriginalName()
						+ "] at position [" + op.getPosition() + "].  The JSON row formatter has been configured to ABEND.");
				}
				else if (pkHandling == PkHandling.PK_UPDATE) {
					internalFormatOp(tx, op, DsOperation.OpType.DO_UPDATE, tMeta, jsonBuilder, this.updateOpKey);
					formatAfterValuesUpdate(tx, op, tMeta, jsonBuilder);
				}
				else if (pkHandling == PkHandling.PK_DELETE_INSERT) {
					// Delete-and-insert splits one key update into two objects. The delete object
					// uses the old key values from the before image. A second builder holds the
					// insert built from the after image.
					internalFormatOp(tx, op, DsOperation.OpType.DO_DELETE, tMeta, jsonBuilder, this.deleteOpKey);
					formatBeforeValues(tx, op, tMeta, jsonBuilder);

					insertJsonBuilder = this.getJsonProvider().createObjectBuilder();

					internalFormatOp(tx, op, DsOperation.OpType.DO_INSERT, tMeta, insertJsonBuilder, this.insertOpKey);
					formatAfterValues(tx, op, tMeta, insertJsonBuilder);
				}
			}
			else if (op.getOperationType().isUpdate()) {
				// Updates pass both images to formatUpdateColumn so it can compare before and
				// after per column.
				internalFormatOp(tx, op, DsOperation.OpType.DO_UPDATE, tMeta, jsonBuilder, this.updateOpKey);
				formatAfterValuesUpdate(tx, op, tMeta, jsonBuilder);
			}
			else if (op.getOperationType().isDelete()) {
				internalFormatOp(tx, op, DsOperation.OpType.DO_DELETE, tMeta, jsonBuilder, this.deleteOpKey);
				formatBeforeValues(tx, op, tMeta, jsonBuilder);
			}
			else if (op.getOperationType().isTruncate())
				internalFormatOp(tx, op, DsOperation.OpType.DO_TRUNCATE, tMeta, jsonBuilder, this.truncateOpKey);

			jsonObject = jsonBuilder.build();

			insertJsonObject = null;

			// Only the delete-and-insert path creates this second builder, so insertJsonObject
			// stays null for every other case.
			if (insertJsonBuilder != null)
				insertJsonObject = insertJsonBuilder.build();

			// The main object always goes to buffer 0, followed by the configured delimiter. The
			// configured charset is used when set.
			if (this.config.getCharset() == null)
				jsonWriter = this.getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(0));
			else
				jsonWriter = this.getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(0), this.config.getCharset());

			jsonWriter.writeObject(jsonObject);
			addJsonDelimiter(formatteddata.getByteArrayOutputStream(0));

			// The insert half of a delete-and-insert goes to buffer 1, so the two messages stay
			// separate and the delete comes first.
			if (insertJsonObject != null) {
				if (this.config.getCharset() == null)
					jsonWriter = this.getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(1));
				else
					jsonWriter = this.getJsonWriterFactory().createWriter(formatteddata.getByteArrayOutputStream(1), this.config.getCharset());

				jsonWriter.writeObject(insertJsonObject);
				addJsonDelimiter(formatteddata.getByteArrayOutputStream(1));
			}

		} 
		catch (Exception e) {
			logger.error("The JSON format operation failed.", e);
			throw e;
		}
	}

	/**
	 * Column values are matched to table metadata by position: the n-th operation column uses the
	 * n-th column definition. Each value is taken from the column's before image and keyed by the
	 * original column name.
	 */
	private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {
		int cIndex = 0;

		for (DsColumn col : op.getColumns()) {
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
			DsColumn beforeCol = col.getBefore();

			formatColumn(beforeCol, cMeta.getOriginalColumnName(), cMeta, jsonBuilder); 
		}		
	}

	/**
	 * Same positional pairing as formatBeforeValues, but it reads the after image, as used for
	 * inserts.
	 */
	private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {
		int cIndex = 0;

		for (DsColumn col : op.getColumns()) {
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
			DsColumn afterCol = col.getAfter();

			formatColumn(afterCol, cMeta.getOriginalColumnName(), cMeta, jsonBuilder); 
		}
	}

	/**
	 * Gives formatUpdateColumn both images of each column, so the null handling for updates can
	 * depend on the before value.
	 */
	private void formatAfterValuesUpdate(DsTransaction tx, DsOperation op, TableMetaData tMeta, JsonObjectBuilder jsonBuilder) {
		int cIndex = 0;

		for (DsColumn col : op.getColumns()) {
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
			DsColumn beforeCol = col.getBefore();
			DsColumn afterCol = col.getAfter();

			formatUpdateColumn(beforeCol, afterCol, cMeta.getOriginalColumnName(), cMeta, jsonBuilder);
		}
	}
}
