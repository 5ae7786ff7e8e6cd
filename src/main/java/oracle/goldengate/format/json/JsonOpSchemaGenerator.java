/*
 * Writes one JSON Schema (draft-04) per table on its first operation and stores the same text on
 * the formatted data. generateSchema checks the config and the shared generatedSchemas set, then
 * takes one of two layouts. The nested layout defines the columns once as a row definition and has
 * the before and after properties refer to it. The flattened layout puts each before and after
 * column directly among the top-level properties. Both layouts write the same built object to the
 * schema file, to an optional versioned file and to a string, in that order.
 */
package oracle.goldengate.format.json;

import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

public class JsonOpSchemaGenerator extends JsonSchemaGenerator {

	/**
	 * A table is keyed by its original name in generatedSchemas. The name is added after either
	 * branch returns, including when no schema file could be opened, so later operations on that
	 * table skip schema work.
	 */
	@Override
	public void generateSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata) {
		if (!this.config.getGenerateSchema()) return;
		if (this.generatedSchemas.contains(tMeta.getTableName().getOriginalName())) return;

		if (this.config.getFlatten()) {
			generateFlattenedJsonSchema(tMeta, formatteddata);	
		}
		else {
			generateJsonSchema(tMeta, formatteddata);
		}
		
		this.generatedSchemas.add(tMeta.getTableName().getOriginalName());
	}	
	
	/**
	 * Returns early, writing nothing and leaving the schema string unset, when the main schema
	 * file stream cannot be obtained. A missing versioned stream only skips the versioned copy.
	 */
	protected void generateJsonSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata) {
		JsonObject jsonObject;

		FileOutputStream fos = generateSchemaFile(tMeta, false);
		if (fos == null) return;

		FileOutputStream fosVersioned = null;

		if (this.config.getVersionSchemas()) {
			fosVersioned = generateSchemaFile(tMeta, true);
		}

		JsonObjectBuilder jsonBuilder = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder definitions = this.getJsonProvider().createObjectBuilder();

		jsonBuilder.add("$schema", "http://json-schema.org/draft-04/schema#");
		jsonBuilder.add("title", tMeta.getTableName().getOriginalName());
		jsonBuilder.add("description", "JSON schema for table " + tMeta.getTableName().getOriginalName());

		JsonObjectBuilder row = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder rowProperties = this.getJsonProvider().createObjectBuilder();

		// Each column becomes one property of the shared row definition, keyed by its original
		// column name, so before and after images are described by a single column list.
		for (ColumnMetaData cMeta : tMeta.getColumnMetaData()) {
			addColumnSchemaElement(rowProperties, cMeta.getOriginalColumnName(), cMeta);
		}
		
		row.add("type",  "object");
		row.add("properties",  rowProperties);
		row.add("additionalProperties",  false);
		definitions.add("row",  row);

		// Tokens get an object definition with no listed properties and additionalProperties true,
		// so any key and value validate.
		JsonObjectBuilder tokens = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder tokenProperties = this.getJsonProvider().createObjectBuilder();

		tokens.add("type",  "object");
		tokens.add("description", "Token keys and values are free form key value pairs.");
		tokens.add("properties",  tokenProperties);
		tokens.add("additionalProperties", true);
		definitions.add("tokens",  tokens);

		jsonBuilder.add("definitions",  definitions);
		
		jsonBuilder.add("type",  "object");

		JsonObjectBuilder jsonOpInfo = this.getJsonProvider().createObjectBuilder();
		addMetadataFields(jsonOpInfo);

		// Both images point at the same row definition, so the column types are written only once.
		// Their property names come from configuration rather than fixed keys.
		JsonObjectBuilder before = this.getJsonProvider().createObjectBuilder();
		before.add("$ref", "#/definitions/row");
		
		JsonObjectBuilder after = this.getJsonProvider().createObjectBuilder();
		after.add("$ref", "#/definitions/row");
		
		jsonOpInfo.add(this.config.getBeforeObjectName(), before);
		jsonOpInfo.add(this.config.getAfterObjectName(), after);

		jsonBuilder.add("properties",  jsonOpInfo);

		// Called after all properties are added and before additionalProperties false closes the
		// object, so only the fields declared above are allowed.
		setRequiredFields(jsonBuilder);
		jsonBuilder.add("additionalProperties",  false);

		jsonObject = jsonBuilder.build();
		
		// The same immutable JsonObject is serialized twice: once to the file stream in the
		// configured charset, or the writer's default when none is set, and once to an in-memory
		// string.
		StringWriter stringWriter = new StringWriter();
		JsonWriter jsonWriter;
		
		if (this.config.getCharset() == null)
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos);
		else
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos, this.config.getCharset());
		
		JsonWriter jsonStringWriter = this.getJsonWriterFactory(true).createWriter(stringWriter);
		
		jsonWriter.writeObject(jsonObject);
		jsonStringWriter.writeObject(jsonObject);
		
		// Closing the JsonWriter also closes the stream it wraps, so the main schema file is
		// finished here.
		jsonWriter.close();
		jsonStringWriter.close();
		
		// The versioned copy reuses the writer variable and writes the identical object, so both
		// files hold the same schema.
		if (this.config.getVersionSchemas() && (fosVersioned != null)) {
			if (this.config.getCharset() == null)
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned);
			else
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned, this.config.getCharset());

			jsonWriter.writeObject(jsonObject);
			jsonWriter.close();
		}

		formatteddata.setSchemaString(stringWriter.toString());
	}

	/**
	 * Same flow as the nested layout, but without a row definition.
	 */
	private void generateFlattenedJsonSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata) {
		JsonObject jsonObject;

		FileOutputStream fos = generateSchemaFile(tMeta, false);
		if (fos == null) return;

		FileOutputStream fosVersioned = null;

		if (this.config.getVersionSchemas()) {
			fosVersioned = generateSchemaFile(tMeta, true);
		}

		JsonObjectBuilder jsonBuilder = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder definitions = this.getJsonProvider().createObjectBuilder();

		jsonBuilder.add("$schema", "http://json-schema.org/draft-04/schema#");
		jsonBuilder.add("title", tMeta.getTableName().getOriginalName());
		jsonBuilder.add("description", "JSON schema for table " + tMeta.getTableName().getOriginalName());

		JsonObjectBuilder tokens = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder tokenProperties = this.getJsonProvider().createObjectBuilder();

		tokens.add("type",  "object");
		tokens.add("description", "Token keys and values are free form key value pairs.");
		tokens.add("properties",  tokenProperties);
		tokens.add("additionalProperties", true);
		definitions.add("tokens",  tokens);

		jsonBuilder.add("definitions",  definitions);
		
		jsonBuilder.add("type",  "object");
		
		JsonObjectBuilder jsonOpInfo = this.getJsonProvider().createObjectBuilder();
		addMetadataFields(jsonOpInfo);
		
		// Before and after columns are listed in two separate passes so all before fields come
		// first. For example, a before name of "before", a delimiter of "_" and a column ID give
		// the property "before_ID".
		for (ColumnMetaData cMeta : tMeta.getColumnMetaData()) {
			addColumnSchemaElement(jsonOpInfo, 
					this.config.getBeforeObjectName() + this.config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), 
					cMeta); 
		}

		for (ColumnMetaData cMeta : tMeta.getColumnMetaData()) {
			addColumnSchemaElement(jsonOpInfo, 
					this.config.getAfterObjectName() + this.config.getFlattenDelimiter() + cMeta.getOriginalColumnName(), 
					cMeta); 
		}

		jsonBuilder.add("properties",  jsonOpInfo);

		setRequiredFields(jsonBuilder);
		jsonBuilder.add("additionalProperties",  false);
		
		jsonObject = jsonBuilder.build();
		
		StringWriter stringWriter = new StringWriter();
		JsonWriter jsonWriter;
				
		if (this.config.getCharset() == null)
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos);
		else
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos, this.config.getCharset());
		
		JsonWriter jsonStringWriter = this.getJsonWriterFactory(true).createWriter(stringWriter);
		
		jsonWriter.writeObject(jsonObject);
		jsonStringWriter.writeObject(jsonObject);
		
		jsonWriter.close();
		jsonStringWriter.close();
		
		if (this.config.getVersionSchemas() && (fosVersioned != null)) {
			if (this.config.getCharset() == null)
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned);
			else
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned, this.config.getCharset());

			jsonWriter.writeObject(jsonObject);
			jsonWriter.close();
		}

		formatteddata.setSchemaString(stringWriter.toString());
	}
}
