/*
 * Holds one generated schema together with its pretty text, that text's hash code, its fingerprint
 * and a flag telling whether the schema has yet to be sent to the output.
 */
package oracle.goldengate.format.avro;

import org.apache.avro.Schema;

public class AvroSchemaObject {
	 private Schema schema;
	 private String schemaString;
	 private long fingerprint; 
	 /**
	  * Starts true so the first operation for a table attaches the schema string; unNew clears it
	  * and nothing here sets it back.
	  */
	 private boolean newSchema = true;
	 private int schemaStringHashCode;

	 public AvroSchemaObject() { }

	 public void setSchema(Schema schema) { 
		 this.schema = schema;  
	 }

     public Schema getSchema() { 
       return this.schema;
     }
     
     /**
      * The hash is recomputed with each new string, so it always matches the stored text; a null
      * argument throws NullPointerException.
      */
     public void setSchemaString(String schemaString) { 
       this.schemaString = schemaString; 
       this.schemaStringHashCode = this.schemaString.hashCode();
     }
     
     public String getSchemaString() { 
       return this.schemaString; 
     }
     
     public void setFingerprint(long fingerprint) {
       this.fingerprint = fingerprint;
     }
     
     public long getFingerprint() { 
       return this.fingerprint; 
     }
     
     public boolean isNew() { 
       return this.newSchema;
     }
     
     public void unNew() { 
       this.newSchema = false; 
     }
     
     public int getSchemaStringHashCode() { 
    	 return this.schemaStringHashCode;
     }
}
