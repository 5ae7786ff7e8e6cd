/*
 * Builds and caches one Avro record schema per source table for the row formatter, keyed by the
 * table's original name. On a cache miss it lays out the metadata fields, then each column with an
 * optional missing flag, then an optional field mask. It stores the schema with its fingerprint
 * and pretty-printed text and writes a schema file.
 */
package oracle.goldengate.format.avro;

import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaNormalization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroRowSchemaGenerator extends AvroSchemaGenerator {
	private static final Logger logger = LoggerFactory.getLogger(AvroRowSchemaGenerator.class);


	@Override 
	public AvroSchemaObject generateSchema(TableMetaData tMeta) { 
		// Once a table is in schemaMap, its stored object is returned without consulting the rest
		// of tMeta.
		AvroSchemaObject schemaObj = this.schemaMap.get(tMeta.getTableName().getOriginalName());
  	  
		if(schemaObj == null) {
			schemaObj = generateAvroSchema(tMeta);
		}	
		return schemaObj; 
	}
	
	private AvroSchemaObject generateAvroSchema(TableMetaData tMeta) {
	    logger.info("Generating the Avro schema for the table [" + tMeta.getTableName().getOriginalName() + "].");
	    
	    TableName tn = tMeta.getTableName();
	    // The record is named after the short table name, in the namespace that generateNamespace
	    // gives for the table.
	    SchemaBuilder.FieldAssembler<Schema> fa = SchemaBuilder.record(tn.getOriginalShortName()).namespace(generateNamespace(tn)).fields();
	    
	    addMetadataElements(fa);
	    
	    for(ColumnMetaData cMeta : tMeta.getColumnMetaData()) {
	    	addColumnSchemaElement(fa, cMeta);
	    	
	    	/*
	    	 * If the isMissing fields are included then add a boolean per field to address
	    	 * if the data field is missing from the source
	    	 */
	    	if(this.includeIsMissingFields) { 
	    		 fa.optionalBoolean(cMeta.getOriginalColumnName() + ISMISSING);
	    	}
	    }
	    
	    if(this.includeFieldMask) { 
	    	fa.optionalString(FIELDMASK);
	    }
	    
	    Schema schema = fa.endRecord();
	    String schemaStr = schema.toString(true);
	    
	    AvroSchemaObject schemaObj = new AvroSchemaObject();
	    schemaObj.setSchema(schema);
	    // parsingFingerprint64 hashes the schema's Parsing Canonical Form, so whitespace and
	    // formatting in the text do not affect it.
	    schemaObj.setFingerprint(SchemaNormalization.parsingFingerprint64(schema));
	    schemaObj.setSchemaString(schemaStr);
	    // Cached before generateSchemaFile runs.
	    schemaMap.put(tMeta.getTableName().getOriginalName(), schemaObj);
	    
	    generateSchemaFile(tMeta, schemaStr);
	    return schemaObj;
	}
}
