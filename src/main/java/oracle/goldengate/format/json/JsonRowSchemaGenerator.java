/*
 * Builds a draft-04 JSON Schema for one row of a table: the operation metadata fields first, then
 * one nullable property per column. It writes the schema to a schema file, optionally also to a
 * timestamped versioned file, and stores it as a string on the formatted data. generateSchema
 * skips the work when schema generation is off or when the table's name is already in the
 * inherited generatedSchemas set, so each table is built once until metadataChange removes its
 * name. init and setJsonFormatterConfig must run first, because config and generatedSchemas are
 * used without null checks.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRowSchemaGenerator extends JsonSchemaGenerator {
	
	private static final Logger logger = LoggerFactory.getLogger(JsonRowSchemaGenerator.class);
	
	public JsonRowSchemaGenerator() {
		super();
	}

	@Override
	public void generateSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata) {
		
		if(!config.getGenerateSchema()) {
			return;
		}
		
		if(generatedSchemas.contains(tMeta.getTableName().getOriginalName())) {
			return;
		}
		
		this.generateJsonSchema(tMeta, formatteddata);
		
		// The name is added even when generateJsonSchema returned early because the file could not
		// be opened, so later operations for the table do not try again.
		generatedSchemas.add(tMeta.getTableName().getOriginalName());
		
	}

	private void generateJsonSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata) {
		// When this file cannot be opened nothing is produced, not even the schema string on the
		// formatted data.
		FileOutputStream fos = generateSchemaFile(tMeta, false);
		// If we don't have a good schema file we can't write to it.
		if(fos == null) {
			return;
		} 
		
		FileOutputStream fosVersioned = null;
		if(this.config.getVersionSchemas()) {
			// A failed open here returns null, and that case is checked before the versioned
			// write.
			fosVersioned = generateSchemaFile(tMeta, true);
		}
		
		JsonObjectBuilder jsonBuilder = this.getJsonProvider().createObjectBuilder();
		JsonObjectBuilder definitions = this.getJsonProvider().createObjectBuilder();

		jsonBuilder.add("$schema", "http://json-schema.org/draft-04/schema#");
		jsonBuilder.add("title", tMeta.getTableName().getOriginalName());
		jsonBuilder.add("description","JSON schema for table "+tMeta.getTableName().getOriginalName());
//		Add the tokens definition

		JsonObjectBuilder tokens = this.getJsonProvider().createObjectBuilder();

        JsonObjectBuilder tokenProperties = this.getJsonProvider().createObjectBuilder();

		tokens.add("type", "object");
		tokens.add("description", "Token keys and values are free form key value pairs.");
		// An empty properties object together with additionalProperties true lets any token key
		// and value validate.
		tokens.add("properties", tokenProperties);
		tokens.add("additionalProperties", true);

		definitions.add("tokens", tokens);

		jsonBuilder.add("definitions", definitions);

		jsonBuilder.add("type", "object");

		JsonObjectBuilder jsonOpInfo = this.getJsonProvider().createObjectBuilder();

		addMetadataFields(jsonOpInfo);

		// Loop through all the column meta data to create the JSON elements.
		for(ColumnMetaData cMeta : tMeta.getColumnMetaData()) {

			this.addColumnSchemaElement(jsonOpInfo, cMeta.getOriginalColumnName(), cMeta);

		}

		jsonBuilder.add("properties", jsonOpInfo);

		// Mark the operation meta data elements as required.
		setRequiredFields(jsonBuilder);

		// Any field not listed under properties, metadata or column, fails validation against this
		// schema.
		jsonBuilder.add("additionalProperties", false);
		
		JsonObject jsonObject = jsonBuilder.build();

		StringWriter stringWriter = new StringWriter();

		
		JsonWriter jsonWriter;
		
		if(this.config.getCharset() == null) {
			// The writer factory is cached, so the pretty-print flag comes from its first
			// creation.
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos);
		}
		else {
			jsonWriter = this.getJsonWriterFactory(true).createWriter(fos, config.getCharset());
		}		

		// This second writer renders the same object into memory for setSchemaString.
		JsonWriter jsonStringWriter = this.getJsonWriterFactory(true).createWriter(stringWriter);

		jsonWriter.writeObject(jsonObject);
		jsonStringWriter.writeObject(jsonObject);
		// Closing a JsonWriter also closes the FileOutputStream beneath it.
		jsonWriter.close();
		jsonStringWriter.close();
		
		if(this.config.getVersionSchemas() && fosVersioned != null) {
			if(this.config.getCharset() == null) {
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned);
			}
			else {
				jsonWriter = this.getJsonWriterFactory(true).createWriter(fosVersioned, config.getCharset());
			}		

			jsonWriter.writeObject(jsonObject);
			jsonWriter.close();
		}

		formatteddata.setSchemaString(stringWriter.toString());
	}

}
