package oracle.goldengate.format.avro;

import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaNormalization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one operation schema per table: metadata fields, then nullable 'before' and 'after'
 * fields that share one 'columns' record.
 */
public class AvroOperationSchemaGenerator extends AvroSchemaGenerator {
	private static final Logger logger = LoggerFactory.getLogger(AvroOperationSchemaGenerator.class);

	/**
	 * Create an Avro schema for the given table meta-data.
	 * 
	 * @param tMeta The meta-data for a table.
	 * @return A data structure containing the Avro schema in JSON and its corresponding 64 bit fingerprint.
	 */
	@Override
	public AvroSchemaObject generateSchema(TableMetaData tMeta) {
		// Each schema is built once per original table name and reused from schemaMap afterwards.
		// A metadata change under the same name does not rebuild it.
		AvroSchemaObject schemaObj = this.schemaMap.get(tMeta.getTableName().getOriginalName());
		if (schemaObj == null) {
			schemaObj = this.generateAvroSchema(tMeta);
		}
		return schemaObj;
	}


	/**
	 * Create an Avro schema for the given table meta-data.
	 * 
	 * @param tMeta The meta-data for a table.
	 * @return A data structure containing the Avro schema in JSON and its corresponding 64 bit fingerprint.
	 */
	private AvroSchemaObject generateAvroSchema(TableMetaData tMeta) {
		logger.info("Generating the Avro schema for the table [" + tMeta.getTableName().getOriginalName() + "].");

		final TableName tn = tMeta.getTableName();

		// The record is named after the table's short name, with a namespace derived from the
		// table name.
		SchemaBuilder.FieldAssembler<Schema> fa = SchemaBuilder.record(tn.getOriginalShortName()).namespace(this.generateNamespace(tn)).fields();

		// Metadata fields are added first, so they come before 'before' and 'after' in field
		// order.
		this.addMetadataElements(fa);

		Schema columnsSchema = this.generateColumnsSchema(tMeta);

		// Create the 'before' and 'after' records
		fa.name("before").type().unionOf().nullType().and().type(columnsSchema).endUnion().nullDefault();
		fa.name("after").type().unionOf().nullType().and().type(columnsSchema).endUnion().nullDefault();

		final Schema schema = fa.endRecord();
		final String schemaStr = schema.toString(true);

		// Store the generated data structure in the map.
		final AvroSchemaObject schemaObj = new AvroSchemaObject();
		schemaObj.setSchema(schema);
		// The fingerprint is over the Parsing Canonical Form, so formatting or doc changes in the
		// JSON don't alter it.
		schemaObj.setFingerprint(SchemaNormalization.parsingFingerprint64(schema));
		schemaObj.setSchemaString(schemaStr);
		// Cached before the schema file is written, so a later call gets this object from the map.
		this.schemaMap.put(tMeta.getTableName().getOriginalName(), schemaObj);

		// Write out the schema if configured to do so.
		this.generateSchemaFile(tMeta, schemaStr);

		return schemaObj;
	}

	/**
	 * Create an Avro column schema for the given table meta-data.
	 * 
	 * @param tMeta The meta-data for a table.
	 * @return An Avro schema for the columns.
	 */
	private Schema generateColumnsSchema(TableMetaData tMeta) {
		final TableName tn = tMeta.getTableName();

		// The name "columns" is what AvroOperationFormatter searches the before/after unions for.
		// Renaming it leaves those lookups empty.
		final SchemaBuilder.FieldAssembler<Schema> fa = SchemaBuilder.record("columns").namespace(this.generateNamespace(tn)).fields();

		// Iterate through all the columns and build a field in the generic Avro message for it
		for (final ColumnMetaData cMeta : tMeta.getColumnMetaData()) {
			this.addColumnSchemaElement(fa, cMeta);
			
			// Add fields to determine if a value is missing from the source trail.
			if (includeIsMissingFields) {
				// Each ISMISSING field directly follows its column and is an optional boolean,
				// meaning a union with null and a null default.
				fa.optionalBoolean(cMeta.getOriginalColumnName() + ISMISSING);
			}
		}

		return fa.endRecord();
	}

}
