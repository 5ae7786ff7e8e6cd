/*
 * Turns each replicated row operation into one or two Avro binary records and writes them into the
 * byte-array output buffers it is handed. init must run first, because it builds and configures
 * the row schema generator that formatOp asks for each table's schema, and it logs a summary of
 * the settings. For each operation, formatOp picks the before or after image by operation type and
 * fills a GenericRecord with metadata and column values. It then serializes the record, optionally
 * inside a generic wrapper, appends the delimiter and sets the schema fingerprint on the output.
 * Primary key updates follow the mode chosen through setPkUpdateHandling, and two of those modes
 * produce a second record in a second buffer.
 */
package oracle.goldengate.format.avro;

import java.nio.charset.Charset;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.format.NgFormattedData;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroRowFormatter extends AvroFormatter { 
	private static final Logger logger = LoggerFactory.getLogger(AvroRowFormatter.class);
	/**
	 * Decides what formatOp does with an update that changes the primary key; it stays ABEND
	 * unless setPkUpdateHandling matches another action.
	 */
	private PkHandling pkHandling = PkHandling.PK_ABEND;
	private EncoderFactory encoderFactory = null;
	private BinaryEncoder binaryEncoder = null;
	
	public AvroRowFormatter() {
		super();
	}
	
	/**
	 * The text is tested against each action with compareAction in the order shown, and the first
	 * match wins; a value matching none is logged as a warning and falls back to ABEND instead of
	 * failing configuration.
	 */
	public void setPkUpdateHandling(String handling) {
		if(PkHandling.PK_ABEND.compareAction(handling)) {
			this.pkHandling = PkHandling.PK_ABEND;
		} else if(PkHandling.PK_UPDATE.compareAction(handling)) {
			this.pkHandling = PkHandling.PK_UPDATE;
		} else if(PkHandling.PK_DELETE_INSERT.compareAction(handling)) {
			this.pkHandling = PkHandling.PK_DELETE_INSERT;
		} else if(PkHandling.PK_DELETE_INSERT_INCREMENT_POS.compareAction(handling)) {
			this.pkHandling = PkHandling.PK_DELETE_INSERT_INCREMENT_POS;
		} else { 
			logger.warn("The value in the Avro Row Formatter of [" + handling + "] for primary key handling"
					+ " is not valid.  The default behavior is to ABEND"); 
			this.pkHandling = PkHandling.PK_ABEND;
		}
	}
	
	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
	    
		// Falls back to UTF-8 when no charset was configured; Charset.forName below would throw on
		// a null name.
		if (this.charset == null) {
	        this.charset = "UTF-8";
	    }
		// A fresh generator is built on each init call and receives every schema-related setting
		// before its own init runs at the end of this block.
		avroSchemaGenerator = new AvroRowSchemaGenerator();
	    avroSchemaGenerator.setGenerateSchemas(generateSchemas);
	    avroSchemaGenerator.setSchemaDirectory(schemaDirectory);
	    avroSchemaGenerator.setCharset(Charset.forName(charset));
	    avroSchemaGenerator.setTreatAllColumnsAsStrings(treatAllColumnsAsStrings);
	    avroSchemaGenerator.setMapLargeNumbersAsStrings(mapLargeNumbersAsStrings);
	    avroSchemaGenerator.setGenericWrapperUseFingerprint(genericWrapperUseFingerprint);
	    avroSchemaGenerator.setVersionAvroSchemas(versionAvroSchemas);
	    avroSchemaGenerator.setEnableDecimalLogicalType(enableDecimalLogicalType);
	    avroSchemaGenerator.setEnableTimestampLogicalType(enableTimestampLogicalType);
	    avroSchemaGenerator.setOracleNumberPrecision(oracleNumberPrecision);
	    avroSchemaGenerator.setOracleNumberScale(oracleNumberScale);
	    avroSchemaGenerator.setIncludeIsMissingFields(includeIsMissingFields);
	    avroSchemaGenerator.setIncludeFieldMask(includeFieldMask);
	    
	    // The meta column list is handed over only when meta columns are enabled; otherwise
	    // neither of these setters is called.
	    if(this.isMetaColumnsEnabled()) {
	      avroSchemaGenerator.setMetaColEnabled(this.isMetaColumnsEnabled());
	      avroSchemaGenerator.setMetaCols(this.metaColFactory.getUnresolvedMetaColumns());
	    }
	    // Called after all setters so the generator initializes with every setting already
	    // applied.
	    avroSchemaGenerator.init();
	    
	    // The summary string is built only when INFO logging is on, so the appends cost nothing
	    // otherwise.
	    if(logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin Avro Row Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            sb.append("  Operation types are always included in the Avro formatter output.");
            sb.append(System.lineSeparator());
            sb.append("    The key for insert operations is [");
            sb.append(insertOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for update operations is [");
            sb.append(updateOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for delete operations is [");
            sb.append(deleteOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("    The key for truncate operations is [");
            sb.append(truncateOpKey);
            sb.append("].");
            sb.append(System.lineSeparator());
	    	
            if(treatAllColumnsAsStrings) { 
	            sb.append("  Column type mapping has been configured to treat all source columns as Avro strings.");
            } else { 
            	sb.append("  Column type mapping has been configured to map source column types to an appropriate corresponding Avro type.");
            	sb.append(System.lineSeparator());
            	// Decimal logical types are checked before the strings option, so when both flags
            	// are set only the decimal line is logged.
            	if(enableDecimalLogicalType) { 
            		sb.append("    Large number fields will be mapped as Avro Decimal logical types.");
            		sb.append(System.lineSeparator());
            		sb.append("    The scale for Oracle Number datatypes is set to [");
            		sb.append(oracleNumberScale);
            		sb.append("].");
            	} else if(mapLargeNumbersAsStrings) { 
            		sb.append("    Large number fields will be mapped as Avro strings so as not to lose precision.");
            	} else { 
            		sb.append("    Large number fields will be mapped as Avro doubles and may result in a loss of precision.");
            	}
            }
            sb.append(System.lineSeparator());
            if(this.enableTimestampLogicalType) { 
            	sb.append("    DateTime types will be mapped to Avro Timestamp logical types.");
            } else { 
            	sb.append("    DateTime types will be mapped to strings.");
            }
            sb.append(System.lineSeparator());
            if(this.generateSchemas) {
            	sb.append("  Created Avro schemas will be output to the directory [");
            	sb.append(this.schemaDirectory);
                sb.append("].");
                sb.append(System.lineSeparator());
                sb.append("  Created Avro schemas will be encoded using the [");
                sb.append(this.charset);
                sb.append("] character set.");
                sb.append(System.lineSeparator());
                if(this.versionAvroSchemas) {
                	sb.append("  Created Avro schemas will contain a versioning timestamp.");
                } else {
                	sb.append("  Created Avro schemas will not contain a versioning timestamp.");
                }
            } else { 
                sb.append("  Avro schemas will not be output to a file.");
            }
            sb.append(System.lineSeparator());
            if(this.pkHandling == PkHandling.PK_ABEND) { 
            	sb.append("  In the event of a primary key update, the Avro Formatter will ABEND.");
            } else if(this.pkHandling == PkHandling.PK_UPDATE) { 
            	sb.append("  In the event of a primary key update, the Avro Formatter will process it as a normal update.");
            } else if(this.pkHandling == PkHandling.PK_DELETE_INSERT) { 
            	sb.append("  In the event of a primary key update, the Avro Formatter will process it as a delete and an insert.");
            }
            sb.append(System.lineSeparator());
            if(this.wrapMessagesInGenericAvroMessage) {
            	sb.append("  Avro row messages will be wrapped inside a generic Avro message.");
            	sb.append(System.lineSeparator());
            	if(this.genericWrapperUseFingerprint) {
            		sb.append("    The generic Avro wrapper message will use the schema fingerprint as the identifier.");
            	} else {
            		sb.append("    The generic Avro wrapper message will use the schema string hash code as the identifier.");
            	}
            } else {
            	sb.append("  Avro row messages will not be wrapped inside a generic Avro message.");
            }
            sb.append(System.lineSeparator());
            // lineDelimiter must be non-null here, since isEmpty is called on it directly.
            if(this.lineDelimiter.isEmpty()) {
                sb.append("  No delimiter will be inserted after each generated Avro message.");
            } else {
            	sb.append("  The delimiter [");
            	sb.append(this.lineDelimiter);
                sb.append("] will be inserted after each generated Avro message.");
            }
            sb.append(System.lineSeparator());
            if(this.useIso8601Format) {
            	sb.append("  The current timestamp will be in ISO-8601 format.");
            } else {
            	sb.append("  The current timestamp will not be in ISO-8601 format.");
            }
            sb.append(System.lineSeparator());
            if(this.includeIsMissingFields) {
            	sb.append("  Avro messages will include an additional boolean field"
            			+ " for each data field to determine if a source value is missing.");
            } else {
            	sb.append("  Avro messages will not include an additional boolean field "
            			+ "for each data field to determine if a source value is missing.");
            }
            sb.append(System.lineSeparator());
            if(this.includeFieldMask) { 
            	sb.append("  Avro messages will include an additional string field"
            			+ " to determine if a source value is missing.");
            } else {
            	sb.append("  Avro messages will not include an additional string field"
            			+ " to determine if a source value is missing.");
            }
            sb.append(System.lineSeparator());
            sb.append("**** End Avro Row Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            logger.info(sb.toString());
        }
	}
	
	/**
	 * Nothing is written at transaction start; every record is produced per operation in formatOp.
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
	}
	
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output)
			throws Exception {
		try {
	        // The handler must pass an NgBAOSFormattedData; any other type raises
	        // ClassCastException, which the catch below logs and rethrows.
	        NgBAOSFormattedData baosFormattedData = (NgBAOSFormattedData)output;
	        // The schema comes from the generator's per-table cache and is created the first time
	        // the table is seen.
	        AvroSchemaObject schemaObj = avroSchemaGenerator.generateSchema(tMeta);
	        
	        /*
	         * If this a new schema then send it to the output handler.
	         */
	        if(schemaObj.isNew()) {
	      	  // The schema text is attached only while the schema object is still flagged new, so
	      	  // only the first operation formatted with it carries the text. unNew clears the
	      	  // flag, and later operations of the same table carry only the payload and
	      	  // fingerprint.
	      	  baosFormattedData.setSchemaString(schemaObj.getSchemaString());
	      	  schemaObj.unNew();
	        }
	        
	        /*
	         * Build the Avro record, Insert and Delete are a single record
	         * an update depending on primary key update handling is a one or two 
	         * records.
	         */
	        GenericRecord record = new GenericData.Record(schemaObj.getSchema());
	        // Stays null except in the two delete-and-insert modes for a primary key update; a
	        // non-null value is what makes the code below write a second message into buffer 1.
	        GenericRecord secondRecord = null;
	        // isPkUpdate is tested ahead of isUpdate, so an operation that answers true to both
	        // takes the primary key branch.
	        if(op.getOperationType().isInsert()) { 
	        	record = new GenericData.Record(schemaObj.getSchema());
	        	formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, record);
	        	
	        } else if(op.getOperationType().isDelete()) { 
	        	// Deletes take their column values from the before image.
	        	formatBeforeValuesOp(op.getOperationType(), tx, op, tMeta, record);
	        	
	        } else if(op.getOperationType().isPkUpdate()) { 
	        	if(this.pkHandling == PkHandling.PK_ABEND) {
	        		logger.error("The Avro Row Formatter encountered a update including a primary key."
	        				+ "  The behavior is configured to ABEND in this scenario.");
	        		// The exception stops this operation; the catch at the end logs it again and
	        		// rethrows it to the caller.
	        		throw new RuntimeException("The Avro Row Formatter encountered a update including a primary key."
	        				+ "  The behavior is configured to ABEND in this scenario.");
	        		
	        	} else if(this.pkHandling == PkHandling.PK_UPDATE) {
	        		// Recorded as a plain update built from the after image, so the record shows
	        		// the new key values with no separate delete.
	        		formatAfterValuesOp(DsOperation.OpType.DO_UPDATE, tx, op, tMeta, record);
	        		
	        	} else if(this.pkHandling == PkHandling.PK_DELETE_INSERT 
	        			|| this.pkHandling == PkHandling.PK_DELETE_INSERT_INCREMENT_POS) {
	        		// The old row goes into record as a delete built from the before image, and
	        		// the new row goes into secondRecord as an insert built from the after image;
	        		// both use the same schema.
	        		formatBeforeValuesOp(DsOperation.OpType.DO_DELETE, tx, op, tMeta, record);
	        		secondRecord = new GenericData.Record(schemaObj.getSchema());
	        		formatAfterValuesOp(DsOperation.OpType.DO_INSERT, tx, op, tMeta, secondRecord);
	        		
	        		if(this.pkHandling == PkHandling.PK_DELETE_INSERT_INCREMENT_POS) {
	        			// Overwrites the insert's position with an ID built from the same sequence
	        			// number and the RBA plus one, e.g. sequence 5 and RBA 1000 give the ID
	        			// for (5, 1001). The field is named position when meta columns are enabled
	        			// and pos otherwise.
	        			secondRecord.put(isMetaColumnsEnabled() ? "position" : "pos", GGTranID.getID(op.getTranID().getSeqNo(), op.getTranID().getRBA() + 1L).toString());
	        		}
	        	}
	        } else if(op.getOperationType().isUpdate()) {
	        	formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, record);
	        	
	        } else if(op.getOperationType().isTruncate()) { 
	        	formatEmptyValuesOp(op.getOperationType(), tx, op, tMeta, record);
	        	
	        } else { 
	        	// Unknown types are only logged; the record, with none of its fields filled here,
	        	// still goes on to be serialized below.
	        	logger.warn("The Avro Formatter encounted an unknown operation [" + op.getOperationType() + "].");
	        }
	        
	        /*
	         * If the record needs to be wrapped in a generic message then do so then serialize
	         * the Avro message.  Once the message has been serialized then insert the configured delimiter
	         * into the output ByteArrayOutput stream
	         */
	        if(this.wrapMessagesInGenericAvroMessage) { 
	        	// The first record goes to buffer 0 and any second record goes to buffer 1, each
	        	// followed by the configured delimiter.
	        	serializeWrappedAvroMessage(record, schemaObj, baosFormattedData.getByteArrayOutputStream(0), tMeta, baosFormattedData);
	        	insertLineDelimiter(baosFormattedData.getByteArrayOutputStream(0));
	        	if(secondRecord != null) { 
		        	serializeWrappedAvroMessage(secondRecord, schemaObj, baosFormattedData.getByteArrayOutputStream(1), tMeta, baosFormattedData);
		        	insertLineDelimiter(baosFormattedData.getByteArrayOutputStream(1));
	        	}
	        	
	        } else { 
	        	// Unwrapped messages are encoded with the table schema alone, and the delimiter is
	        	// appended after each one just as in the wrapped case.
	        	serializeAvroMessage(record, schemaObj.getSchema(), baosFormattedData.getByteArrayOutputStream(0));
	        	insertLineDelimiter(baosFormattedData.getByteArrayOutputStream(0));
	        	if(secondRecord != null) {
	        		serializeAvroMessage(secondRecord, schemaObj.getSchema(), baosFormattedData.getByteArrayOutputStream(1));
		        	insertLineDelimiter(baosFormattedData.getByteArrayOutputStream(1));
	        	}
	        }
	        // A single fingerprint covers both records because they share schemaObj.
	        baosFormattedData.setPayloadSchemaFingerprint(schemaObj.getFingerprint());
	        
		} catch(Exception e) {
			// Logged here and rethrown so the caller still sees the failure.
			logger.error("The Avro Row Formatter formatOp operation failed.", e);
			throw e;
		}
	}
	
	/**
	 * Nothing is written at transaction end either.
	 */
	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
	}
	
	/**
	 * Writes metadata fields first, then values from the before image; the operation type is
	 * passed separately so a key update can be labelled as a delete.
	 */
	private void formatBeforeValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) { 
		formatOperationMetadata(type, op, tMeta, rec);
		formatBeforeValues(tx, op, tMeta, rec);
	}
	
	/**
	 * Same two steps as the before-image path, reading after images; the passed type lets a key
	 * update be labelled as an update or an insert.
	 */
	private void formatAfterValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) {
		formatOperationMetadata(type, op, tMeta, rec);
		formatAfterValues(tx, op, tMeta, rec);
	}
	
	/**
	 * Takes the same steps as formatAfterValuesOp, so any after images a truncate carries are
	 * written just as for an insert.
	 */
	private void formatEmptyValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) { 
		formatOperationMetadata(type, op, tMeta, rec);
		formatAfterValues(tx, op, tMeta, rec);
	}
	
	/**
	 * Pairs columns with table metadata by position: the n-th entry of op.getColumns() uses
	 * getColumnMetaData(n), so both must list columns in the same order. A column whose before
	 * image is absent or holds a null value gets no put, which leaves its field unset in the
	 * record.
	 */
	private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) { 
		int cMetaCount = 0;
        // Created only when the field mask is enabled, and every later use is guarded by the same
        // flag.
        StringBuilder fieldMaskSb = null;
        if(this.includeFieldMask) { 
        	fieldMaskSb = new StringBuilder();
        }
        for(DsColumn col : op.getColumns()) {
            ColumnMetaData cMeta = tMeta.getColumnMetaData(cMetaCount++);
            
            DsColumn beforeCol = col.getBefore();
            
            if(beforeCol != null && !beforeCol.isValueNull()) {
            	formatColumnValue(cMeta, beforeCol, rec);
            }
            
            /*
             * If the configuration includes the additional boolean field per data field
             * then handle that.  If the before column is null then set the boolean to true.  If
             * the column is not null then set it to false
             */
            if(this.includeIsMissingFields) { 
            	// True only when the before image is absent; an image that is present but holds a
            	// null value counts as not missing.
            	if(beforeCol == null) { 
            		rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
            	} else { 
            		rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
            	}
            }
        	
            if(this.includeFieldMask) { 
            	// Each column adds one character, M when the image is absent or marked missing and
            	// P otherwise; e.g. three columns with only the middle one missing give "PMP".
            	if(beforeCol == null || beforeCol.isMissing()) { 
            		fieldMaskSb.append("M");
            		
            	} else { 
            		if(!beforeCol.isMissing()) { 
            			fieldMaskSb.append("P");
            		} 
            	}
            }
        } 
        if(this.includeFieldMask) { 
        	// Written once after the loop so the mask covers every column in order.
        	rec.put(FIELDMASK, fieldMaskSb.toString());
        }
	}
	
	/**
	 * Works like formatBeforeValues but reads after images, with the same positional pairing of
	 * columns to metadata and the same handling of absent and null values.
	 */
	private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, GenericRecord rec) { 
		int cMetaCount = 0;
        StringBuilder fieldMaskSb = null;
        if(this.includeFieldMask) { 
      	  fieldMaskSb = new StringBuilder();
        }
        
        for(DsColumn col : op.getColumns()) {
          ColumnMetaData cMeta = tMeta.getColumnMetaData(cMetaCount++);
          DsColumn afterCol = col.getAfter();
          if(afterCol != null && !afterCol.isValueNull()) {
              formatColumnValue(cMeta, afterCol, rec);
          }
          
          /*
           * If the configuration includes the additional boolean field per data field
           * then handle that.  If the after column is null then set the boolean to true.  If
           * the column is not null then set it to false
           */
          if(this.includeIsMissingFields) { 
        	  // True only when the after image is absent; a present image with a null value gives
        	  // false.
        	  if(afterCol == null) { 
        		  rec.put(cMeta.getOriginalColumnName() + ISMISSING, true);
        	  } else {
        		  rec.put(cMeta.getOriginalColumnName() + ISMISSING, false);
        	  }
          }
          
          if(this.includeFieldMask) { 
        	  // Same one-character-per-column rule as the before-image mask, built from after
        	  // images.
        	  if(afterCol == null || afterCol.isMissing()) { 
        		  fieldMaskSb.append("M");
        		  
        	  } else { 
        		  if(!afterCol.isMissing()) { 
        			  fieldMaskSb.append("P");
        		  }
        	  }
         }
       }
       if(this.includeFieldMask) { 
    	   rec.put(FIELDMASK, fieldMaskSb.toString());
       }
	}
	
}
