/*
 * Base for table schema generators; it holds the formatter config, an optional list of meta
 * columns, the set of table names whose schema is already built, and a lazily created JSON
 * provider and writer factory. Subclasses implement generateSchema and build the document with the
 * helpers here: metadata fields, a primary key array, typed column properties, the required list,
 * and opening the output file under the schema directory. When meta columns are set, they replace
 * the config-driven metadata fields, and no required list is emitted.
 */
package oracle.goldengate.format.json;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriterFactory;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonGenerator;

import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonSchemaGenerator {
	
	private static final Logger logger = LoggerFactory.getLogger(JsonSchemaGenerator.class);

	/**
	 * Holds original table names whose schema exists; it stays null until init runs.
	 */
	protected Set<String> generatedSchemas;
	protected JsonFormatterConfig config;
	/**
	 * When non-null, these columns replace the default metadata fields and the required list is
	 * omitted.
	 */
	protected List<MetaColumn> metaCols = null;
	private JsonWriterFactory writerFactory = null;
	private JsonProvider jsonProvider = null;
	
	/**
	 * Use this method to inject the config to the JsonSchemaGenerator;
	 * @param c - The Formatter configuration
	 */
	public void setJsonFormatterConfig(JsonFormatterConfig c) {
		this.config = c;		
	}
	
	/**
	 * Enable the meta columns.
	 * @param cols - the columns
	 */
	public void setMetaColumns(List<MetaColumn> cols) {
		this.metaCols = cols;
	}
	
	/**
	 * Initialize the schema generator.
	 */
	public void init() {
		// Calling init again discards every record, so every table's schema is rebuilt.
		generatedSchemas = new HashSet<String>();		
	}
	
	/**
	 * Generate the JSON schema
	 * @param tMeta - Table Metadata
	 * @param formatteddata - formatted data
	 */
	abstract public void generateSchema(TableMetaData tMeta, NgBAOSFormattedData formatteddata);
	
	/**
	 * When a metadata change is found, remove the json schema string so that it will get regenerated on the next op.
	 * @param name - The table name
	 */
	public void metadataChange(String name) {
		// Only the name is dropped here; the schema is rebuilt when the next generateSchema call
		// no longer finds it.
		if(this.config.getGenerateSchema() && generatedSchemas.contains(name)) {
			logger.info("Removing the JSON schema for table ["+name+"] from the listing of generated schemas because of a metadata change" +
				" event.  The JSON schema will be regenerated on the next operation for this table.");
			generatedSchemas.remove(name);
		}
	}
	
	protected void addSchemaElement(JsonObjectBuilder jsonBuilder, String name, String type, String description) {

		JsonObjectBuilder jsonElement = this.getJsonProvider().createObjectBuilder();

		// A null description leaves the key out, and only type is written.
		if(description != null){
			jsonElement.add("description", description);
		}

		jsonElement.add("type", type);
		
		jsonBuilder.add(name, jsonElement);	
	}
	
	protected void addPrimaryKeysElement(JsonObjectBuilder jsonBuilder) {

		JsonObjectBuilder pkElement = this.getJsonProvider().createObjectBuilder();

		JsonObjectBuilder pkTypes = this.getJsonProvider().createObjectBuilder();
		
		pkTypes.add("type", "string");
		
		pkElement.add("description", "Array of the primary key column names.");
		pkElement.add("type", "array");
		pkElement.add("items", pkTypes);
		// minItems 0 lets tables without a key validate with an empty array.
		pkElement.add("minItems", 0);
		pkElement.add("uniqueItems", true);
		
		jsonBuilder.add("primary_keys", pkElement);
	}

	private void addArrayElement(JsonObjectBuilder jsonBuilder, String fieldName) {

		JsonObjectBuilder arrayElement = this.getJsonProvider().createObjectBuilder();

		JsonObjectBuilder itemTypes = this.getJsonProvider().createObjectBuilder();

		itemTypes.add("type", "string");

		arrayElement.add("type", "array");
		arrayElement.add("items", itemTypes);
		arrayElement.add("minItems", 0);
		arrayElement.add("uniqueItems", true);

		jsonBuilder.add(fieldName, arrayElement);
	}

	protected void addColumnSchemaElement(JsonObjectBuilder jsonBuilder, String name, ColumnMetaData cMeta) {

		String jsontype = null;
		
		JsonObjectBuilder jsonElement = this.getJsonProvider().createObjectBuilder();
		
		// With this option every column becomes "string", whatever its source type.
		if(this.config.getTreatAllColumnsAsStrings()) {
			jsontype = "string";
		}
		else {
			switch(cMeta.getDataType().getGGDataType()) {
				case GG_ASCII_F:
				case GG_ASCII_V: {
					// ASCII-encoded values with a float or fixed-precision subtype hold numeric
					// text, so they map to "number".
					if((DsType.GGSubType.GG_SUBTYPE_FLOAT == cMeta.getDataType().getGGDataSubType())||
					   (DsType.GGSubType.GG_SUBTYPE_FIXED_PREC == cMeta.getDataType().getGGDataSubType())) 
					{
						jsontype = "number";
					}
					else {
						jsontype = "string";
					}
					break;
				}
				case GG_DOUBLE_F:
				case GG_DOUBLE_V:
				case GG_REAL:
				case GG_DOUBLE:
				case GG_IEEE_REAL:
				case GG_IEEE_DOUBLE:
				case GG_DEC_U:
				case GG_DEC_LSS:
				case GG_DEC_LSE:
				case GG_DEC_TSS:
				case GG_DEC_TSE:
				case GG_DEC_PACKED: {
					jsontype = "number";
					break;
				}
				case GG_16BIT_S:
		        case GG_16BIT_U:
		        case GG_32BIT_S:
		        case GG_32BIT_U:
		        case GG_64BIT_S:
		        case GG_64BIT_U: {
		        	// A positive scale means a fractional value, so a 32-bit column with scale 2
		        	// is "number" rather than "integer".
		        	if(cMeta.getDataType().getScale() > 0) {
		        		jsontype = "number";
		        	}
		        	else {
		        		jsontype = "integer";
		        	}
					break;
		        }
		        // Any type not listed above maps to "string".
		        default: {
		        	jsontype = "string";
		        }
			}
		}

		// Pairing the type with "null", as in ["integer","null"], lets null column values
		// validate.
		JsonArrayBuilder typesArray = this.getJsonProvider().createArrayBuilder();
		typesArray.add(jsontype);
		typesArray.add("null");
		jsonElement.add("type", typesArray);

		jsonBuilder.add(name, jsonElement);
		
	}
	
	protected FileOutputStream generateSchemaFile(TableMetaData tMeta, boolean versioned) {
		FileOutputStream fos = null;
		StringBuilder sb = new StringBuilder();
		
		// The directory must be non-empty: charAt(size-1) on an empty string throws
		// StringIndexOutOfBoundsException.
		int size = config.getSchemaDirectory().length();
		sb.append(config.getSchemaDirectory());
		// A separator is added only when missing: directory "dirdef" and table "HR.EMP" give
		// "dirdef/HR.EMP.schema.json", and versioned files insert "_" plus a timestamp before the
		// suffix.
		if(config.getSchemaDirectory().charAt(size-1) != '/' && config.getSchemaDirectory().charAt(size-1) != '\\') {
			sb.append("/");
		}
		
		// create an auto versioned schema
		sb.append(tMeta.getTableName().getOriginalName());
		if(versioned) { 
			sb.append("_");
			sb.append(generateTimeStamp());
			}
		sb.append(".schema.json");
		
		logger.info("Creating JSON schema for table "+tMeta.getTableName().getOriginalName()+" in file "+sb.toString());

		// create an actual file for the schema
		File file = new File(sb.toString());
		
		try {
			// Opening the stream truncates any existing file of the same name.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// On failure the caller gets null and must check for it.
			logger.warn("Failed to write JSON schema to file "+sb.toString(),e);
		}
		
		return fos;
	}
		
	protected JsonWriterFactory getJsonWriterFactory(boolean prettyPrint) {

		// The factory is built on the first call only, so later prettyPrint arguments have no
		// effect.
		if(this.writerFactory == null){
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(JsonGenerator.PRETTY_PRINTING, prettyPrint);
			this.writerFactory = this.getJsonProvider().createWriterFactory(properties);
		}

		return this.writerFactory;
	}

	protected JsonProvider getJsonProvider(){
		
		if(this.jsonProvider == null){
			this.jsonProvider = JsonProvider.provider();
		}
		
		return this.jsonProvider;		
	}
	

	private String generateTimeStamp() {
		
		// Millisecond precision keeps versioned file names for the same table distinct unless two
		// are created within the same millisecond.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
		
		return sdf.format(new Date()) ;
	}
	
	protected void addMetadataFields(JsonObjectBuilder jsonOpInfo) {

		if(this.metaCols != null) {
			for(MetaColumn mcolumn: this.metaCols) {
				
				// STRING maps to "string", LONG to "integer", MAP to a reference to the tokens
				// definition, and LIST to an array of unique strings; other value types add no
				// field.
				switch(mcolumn.getValueType()) {
				case STRING: {
					addSchemaElement(jsonOpInfo, mcolumn.getFieldName(), "string", "The MetaColumn " + mcolumn.getFieldName());
					break;
				}
				case LONG:
					addSchemaElement(jsonOpInfo, mcolumn.getFieldName(), "integer", "The MetaColumn " + mcolumn.getFieldName());
					break;
				case MAP: {
					JsonObjectBuilder theTokens = this.getJsonProvider().createObjectBuilder();
					theTokens.add("$ref", "#/definitions/tokens" );
					jsonOpInfo.add(mcolumn.getFieldName(),theTokens);
					break;
				}
				case LIST: {
					addArrayElement(jsonOpInfo, mcolumn.getFieldName());
					break;
				}
				default:
					break;
				}
			}
			// default meta columns are not used if metacolumns were configured
			return;
		}


		// Each default field is added only when its config flag is set, and the same flags drive
		// setRequiredFields.
		if(this.config.getIncludeTableName()){
			addSchemaElement(jsonOpInfo, "table", "string", "The fully qualified table name");
		}

		if(this.config.getIncludeOpType()){
			addSchemaElement(jsonOpInfo, "op_type", "string", "The operation type");
		}

		if(this.config.getIncludeOpTimestamp()){
			addSchemaElement(jsonOpInfo, "op_ts", "string", "The operation timestamp");
		}

		if(this.config.getIncludeCurrentTimestamp()){
			addSchemaElement(jsonOpInfo, "current_ts", "string", "The current processing timestamp");
		}

		if(this.config.getIncludePosition()){
			addSchemaElement(jsonOpInfo, "pos", "string", "The position of the operation in the data source");
		}

		// always add the primary key and token fields
		addPrimaryKeysElement(jsonOpInfo);

		// Add the tokens.
		JsonObjectBuilder theTokens = this.getJsonProvider().createObjectBuilder();
		// The reference resolves only if the subclass puts a tokens entry under the root
		// definitions, as JsonRowSchemaGenerator does.
		theTokens.add("$ref", "#/definitions/tokens" );
	
		jsonOpInfo.add("tokens",theTokens);
	}

	// Set the required fields
	protected void setRequiredFields(JsonObjectBuilder jsonBuilder){
		JsonArrayBuilder required = this.getJsonProvider().createArrayBuilder();

		boolean hasRequiredElement = false;

		// Only the default metadata fields are marked required; with meta columns configured, the
		// array stays empty.
		if(this.metaCols == null){

			if(this.config.getIncludeTableName()){
				required.add("table");
				hasRequiredElement = true;
			}
			
			if(this.config.getIncludeOpType()){
				required.add("op_type");
				hasRequiredElement = true;
			}

			if(this.config.getIncludeOpTimestamp()){
				required.add("op_ts");
				hasRequiredElement = true;
			}

			if(this.config.getIncludeCurrentTimestamp()){
				required.add("current_ts");
				hasRequiredElement = true;
			}

			if(this.config.getIncludePosition()){
				required.add("pos");
				hasRequiredElement = true;
			}
		}
			
		// The key is omitted when empty, since draft-04 requires a required array to hold at least
		// one name.
		if(hasRequiredElement){
			jsonBuilder.add("required", required);
		}

	}

}
