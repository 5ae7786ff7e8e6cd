package oracle.goldengate.format.text;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgStringBuilderFormattedData;
import oracle.goldengate.datasource.format.NgUniqueTimestamp;
import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.generic.AbstractNgFormatter;
import oracle.goldengate.util.EscapeString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This formatter is designed to write operations in delimited 
 * format.</p>	
 */
public class DelimitedTextFormatter extends AbstractNgFormatter {

	private static final Logger logger = LoggerFactory.getLogger(DelimitedTextFormatter.class);

	private DelimitedTextProperties props = new DelimitedTextProperties();
	private DelimitedTextFieldDescription dtfd;
	private EscapeString escapeString;

	public boolean isWriteMetaColumnsBeforeColumnValues() {
		return props.isWriteMetaColumnsBeforeColumnValues();
	}

	public void setWriteMetaColumnsBeforeColumnValues(boolean writeMetaColumnsBeforeColumnValues) {
		props.setWriteMetaColumnsBeforeColumnValues(writeMetaColumnsBeforeColumnValues);
	}

	/**
	 * Used for delimited text formatter, control the output of the column name
	 * @param includeColNames
	 */
	public void setIncludeColumnNames(String includeColNames) {
		// Boolean.parseBoolean returns true only for "true" in any case. Any other text, including
		// null, switches the option off.
		props.setIncludeColumnNames(Boolean.parseBoolean(includeColNames));
	}

	/**
	 * Used for the delimited text formatter, controls the output of the
	 * metadata column name before each metadata column value.
	 * @param includeMetaColNames
	 */
	public void setIncludeMetaColumnNames(String includeMetaColNames) {
		props.setIncludeMetaColumnNames(Boolean.parseBoolean(includeMetaColNames));
	}
	
	/**
	 * Used for the delimited text formatter, controls the output of the operation timestamp
	 * @param includeOpTS
	 */
	public void setIncludeOpTimestamp(String includeOpTS) {
		props.setIncludeOpTimestamp(Boolean.parseBoolean(includeOpTS));
	}
	
	/**
	 * Used for the delimited text formatter, controls the output of the current timestamp
	 * @param includeCurrentTS
	 */
	public void setIncludeCurrentTimestamp(String includeCurrentTS) {
		props.setIncludeCurrentTimestamp(Boolean.parseBoolean(includeCurrentTS));
	}
	
	/**
	 * Used by the delimited text formatter, controls the operation type output in the
	 * formatter.
	 * @param includeOpType
	 */
	public void setIncludeOpType(String includeOpType) {
		props.setIncludeOpType(Boolean.parseBoolean(includeOpType));
	}
	
	/**
	 * Used by the Delimited Text Formatter for setting the output encoding.
	 * @param enc
	 */
	public void setEncoding(String enc) {
		props.setCharset(enc);
	}
	
	/**
	 * Used by the delimited text formatter, control the delimiter between fields
	 * @param delim
	 */
	public void setFieldDelimiter(String delim) {
		// unwrapCData is applied to each delimiter so that the value from configuration can carry
		// whitespace or control characters.
		props.setFieldDelimiter(NgUtil.unwrapCData(delim));
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * Control the delimiter between lines in the resulting output.
	 * @param delim
	 */
	public void setLineDelimiter(String delim) {
		props.setLineDelimiter(NgUtil.unwrapCData(delim));
	}
	
	@Deprecated
	public void setMultiCharacterDelimiter(boolean multiCharacterDelimiter) {
		// Maps to disabling escaping, because the configuration summary states that escaping does
		// not allow multi-character delimiters.
		props.setDisableEscaping(multiCharacterDelimiter);
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * If this property is set character escaping of values is disabled.
	 * @param de
	 */
	public void setDisableEscaping(boolean de) {
		props.setDisableEscaping(de);
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * When this value is set false the table name will not be set in the output.
	 * @param includeTableName
	 */
	public void setIncludeTableName(String includeTableName) {
		props.setIncludeTableName(Boolean.parseBoolean(includeTableName));
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * This string is the value delimiter between keys and values in a map
	 * @param delim
	 */
	public void setKeyValueDelimiter(String delim) {
		props.setKeyValueDelimiter(NgUtil.unwrapCData(delim));
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * This string is the pair delimiter between key value pairs in a map
	 * @param delim
	 */
	public void setKeyValuePairDelimiter(String delim) {
		props.setKeyValuePairDelimiter(NgUtil.unwrapCData(delim));
	}
	
	/**
	 * Used by the Delimited Text Formatter
	 * How should a update operation with changes to a key column should be
	 * treated.
	 * @param handling
	 */
	public void setPkUpdateHandling(String handling) {
		// Any value that matches none of the three actions, after a warning, falls back to ABEND,
		// the same as choosing it explicitly.
		if (PkHandling.PK_ABEND.compareAction(handling))
			props.pkHandling = PkHandling.PK_ABEND;
		else if (PkHandling.PK_UPDATE.compareAction(handling))
			props.pkHandling = PkHandling.PK_UPDATE;
		else if (PkHandling.PK_DELETE_INSERT.compareAction(handling))
			props.pkHandling = PkHandling.PK_DELETE_INSERT;
		else {
			logger.warn("The value in the Delimited Text Formatter of [" + handling + "] for primary key handling "
					+ "is not valid.  The default behavior is to ABEND");
			props.pkHandling = PkHandling.PK_ABEND;
		}
	}
	
	/**
	 * The string to output in place of null values.
	 * @param nullValue
	 */
	public void setNullValueRepresentation(String nullValue) {
		props.setNullOutputValue(NgUtil.unwrapCData(nullValue));
	}
	
	/**
	 * The sting to output in place of missing values in the source data
	 * @param missingValue
	 */
	public void setMissingValueRepresentation(String missingValue) {
		props.setMissingOutputValue(NgUtil.unwrapCData(missingValue));
	}
	
	/**
	 * If set the delimited text formatter will output the position
	 * in the trail containing the operation.
	 * @param includePos
	 */
	public void setIncludePosition(String includePos) {
		props.setIncludePosition(Boolean.parseBoolean(includePos));
	}
	
	/**
	 * If set all timestamps will be formatted ISO-8601 format.
	 * @param iso8601
	 */
	public void setIso8601Format(boolean iso8601) {
		props.setUseIso8601Format(iso8601);
	}
	
	/**
	 * If set all output strings will be wrapped in
	 * quotes.
	 * @param wsiq
	 */
	public void setWrapStringsInQuotes(boolean wsiq) {
		props.setWrapStringsInQuotes(wsiq);
	}
	
	/**
	 * When strings are wrapped in quotes, use the specified "qc" 
	 * quote character.
	 * @param qc
	 */
	public void setQuoteCharacter(String qc) {
		props.setQuoteCharacter(NgUtil.unwrapCData(qc));
	}
	
	/**
	 * If enabled then all column names, columns before value, columns after value
	 * are written as a set for each value type instead of the default of
	 * column name1, column value1, etc...
	 * @param groupCols
	 */
	public void setIncludeGroupCols(boolean groupCols) {
		props.setIncludeGroupCols(groupCols);
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		super.init(conf, meta);
		// The field description copies the include flags only here. Setter calls made after init
		// still change the formatted output but not what dtfd was built with, so configure
		// everything before init.
		dtfd = new DelimitedTextFieldDescription();
		dtfd.setIncludeColumnNames(props.isIncludeColumnNames());
		dtfd.setIncludeMetaColumnNames(props.isIncludeMetaColumnNames());
		dtfd.setIncludeCurrentTimestamp(props.isIncludeCurrentTimestamp());
		dtfd.setIncludeOpTimestamp(props.isIncludeOpTimestamp());
		dtfd.setIncludeOpType(props.isIncludeOpType());
		dtfd.setIncludeTableName(props.isIncludeTableName());
		dtfd.setIncludePosition(props.isIncludePosition());
		dtfd.setWriteMetaColumnsBeforeColumnValues(props.isWriteMetaColumnsBeforeColumnValues());
		dtfd.setIncludeGroupCols(props.isIncludeGroupCols());
        dtfd.setIncludeBeforeCols(false);
		
		
		Set<String> escapeCharacters = null; 
		// The summary is built only when info logging is on. Escaping setup below runs regardless
		// of the log level.
		if (logger.isInfoEnabled()) {
			StringBuilder sb	= new StringBuilder();
			
			sb.append("**** Begin Delimited Text Formatter - Configuration Summary ****");
			sb.append(System.lineSeparator());
			
			if (props.isIncludeOpType()) {
				sb.append("  Output has been configured to include a field for operation type.");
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
			} else {
				sb.append("  Output has been configured not to include a field for operation type.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludeTableName()) {
				sb.append("  Output has been configured to include a field for the table name.");
			} else {
				sb.append("  Output has been configured not to include a field for the table name.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludeOpTimestamp()) {
				sb.append("  Output has been configured to include a field for the operation timestamp.");
			} else {
				sb.append("  Output has been configured not to include a field for the operation timestamp.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludeCurrentTimestamp()) {
				if (props.isUseIso8601Format()) {
					sb.append("  Output has been configured to include a field for the current timestamp in ISO-8601 format.");
				} else {
					sb.append("  Output has been configured to include a field for the current timestamp not in ISO-8601 format.");
				}
			} else {
				sb.append("  Output has been configured not to include a field for the current timestamp.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludePosition()) {
				sb.append("  Output has been configured to include the position in the source trail file.");
			} else {
				sb.append("  Output has been configured not to include the position in the source trail file.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludeMetaColumnNames()) {
				sb.append("  Output has been configured to include a field for the metadata column name before each metadata column value.");
			} else {
				sb.append("  Output has been configured not to include a field for the metadata column name before each metadata column value.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isIncludeColumnNames()) {
				sb.append("  Output has been configured to include a field for the column name before each column value.");
			} else {
				sb.append("  Output has been configured not to include a field for the column name before each column value.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isWrapStringsInQuotes()) {
				sb.append("  Output has been configured to wrap strings in quotes using character [");
				sb.append(props.getQuoteCharacter());
				sb.append("].");
			} else {
				sb.append("  Output has been configured not to wrap strings in double quotes.");
			}
			sb.append(System.lineSeparator());
			
			// A null charset is also what makes createNgFormattedData use the platform default.
			if (props.getCharset() == null) {
				sb.append("  Delimited Text output will be in the native system encoding.");
			} else {
				sb.append("  Delimited Text output will be encoded using the [");
				sb.append(props.getCharset());
				sb.append("] character set.");
			}
			sb.append(System.lineSeparator());
			
			sb.append("  Null values in the source will be represented in the output as [");
			sb.append(props.getNullOutputValue());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			sb.append("  Missing values in the source will be represented in the output as [");
			sb.append(props.getMissingOutputValue());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			if (props.getPkHandling() == PkHandling.PK_ABEND) {
				sb.append("  In the event of a primary key update, the Delimited Text Formatter will ABEND.");
			} else if (props.getPkHandling() == PkHandling.PK_UPDATE) {
				sb.append("  In the event of a primary key update, the Delimited Text Formatter will process it as a normal update.");
			} else if (props.getPkHandling() == PkHandling.PK_DELETE_INSERT) {
				sb.append("  In the event of a primary key update, the Delimited Text Formatter will process it as a delete and an insert.");
			}
			sb.append(System.lineSeparator());
			
			if (props.isDisableEscaping()) {
				sb.append("  Character escaping will be disabled.  Slightly better performance and allows multiple character delimiters.");
			} else {
				sb.append("  Character escaping is enabled.  Slight performance penalty and does not allow multiple character delimiters.");
			}
			sb.append(System.lineSeparator());
			
			sb.append("  The delimiter used between fields is [");
			sb.append(props.getFieldDelimiter());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			sb.append("  The delimiter used between lines is [");
			sb.append(props.getLineDelimiter());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			sb.append("  The delimiter between keys and values in a map is [");
			sb.append(props.getKeyValueDelimiter());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			sb.append("  The delimiter between key value pairs in a map is [");
			sb.append(props.getKeyValuePairDelimiter());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			if (props.isIncludeGroupCols()) {
				sb.append("  Output has been configured to group all columns into sets of all names, all before values, and all after values");
			} else {
				sb.append("  Output has been configured to a set one column name, before value / after value");
			}
			sb.append(System.lineSeparator());
			
			sb.append("**** End Delimited Text Formatter - Configuration Summary ****");
			sb.append(System.lineSeparator());
			
			logger.info(sb.toString());
			
		}
		
		// The escape set is fixed at init from the delimiters configured at that time. It holds
		// only the field, key-value and key-value-pair delimiters; the HashSet collapses them when
		// two are equal. When escaping is disabled, escapeString stays null, and every later use
		// checks for null and writes values as they are.
		if (!props.isDisableEscaping()) {
			escapeString = new EscapeString(); 
			escapeCharacters = new HashSet<String>();
			escapeCharacters.add(props.getFieldDelimiter());
			escapeCharacters.add(props.getKeyValueDelimiter());
			escapeCharacters.add(props.getKeyValuePairDelimiter());
			escapeString.setEscapeCharacters(escapeCharacters);
		}
		
	}

	/**
	 * Format the data for a operation
	 */
	@Override
	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output)
			throws Exception {
		try {
            // dtfd is created in init, so formatOp must not be called before init.
            dtfd.logFieldDescriptions(tMeta, op, metaColFactory);
			// The cast holds only for output created by createNgFormattedData. Any other
			// NgFormattedData throws ClassCastException, which the catch below logs and rethrows.
			NgStringBuilderFormattedData sbFormattedData = (NgStringBuilderFormattedData)output;
			StringBuilder sb = sbFormattedData.getStringBuilder(0);
			
			if (op.getOperationType().isInsert()) {
				formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, sb);
			} else if (op.getOperationType().isDelete()) {
				formatBeforeValuesOp(op.getOperationType(), tx, op, tMeta, sb);
			} else if (op.getOperationType().isPkUpdate()) { 
				if (props.getPkHandling() == PkHandling.PK_ABEND) {
					logger.error("The Delimited Text Formatter encountered a update including "
							+ "a primary key.  The behavior is configured to ABEND in this scenario.");
					throw new RuntimeException("The Delimited Text Formatter encountered a update including "
							+ "a primary key.  The behavior is configured to ABEND in this scenario.");
				} else if (props.getPkHandling() == PkHandling.PK_UPDATE) {
					// Treated as a normal update, so the after image is written and the op type
					// field shows updateOpKey.
					formatAfterValuesOp(DsOperation.OpType.DO_UPDATE, tx, op, tMeta, sb);
				} else if (props.getPkHandling() == PkHandling.PK_DELETE_INSERT) {
					// Delete-insert writes two complete lines: the delete from the before image
					// into builder 0, and the insert from the after image into builder 1.
					formatBeforeValuesOp(DsOperation.OpType.DO_DELETE, tx, op, tMeta, sb);
					formatAfterValuesOp(DsOperation.OpType.DO_INSERT, tx, op, tMeta, sbFormattedData.getStringBuilder(1));
				}
			} else if (op.getOperationType().isUpdate()) {
				formatAfterValuesOp(op.getOperationType(), tx, op, tMeta, sb);
			} else if (op.getOperationType().isTruncate()) {
				formatEmptyValuesOp(op.getOperationType(), tx, op, tMeta, sb);
			} else {
				logger.warn("Delimited Text Formatter encounted an unknown operation ["
						+ op.getOperationType() + "].");
			}
		} catch (Exception e) {
			// Logs the failure and rethrows the same exception, so the caller still sees the
			// original error.
			logger.error("The Delimited Text Formatter formatOp operation failed.", e);
			throw e;
		}
	}
	
	/**
	 * Format a delete operation.
	 * @param type
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatBeforeValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		
		//If the metadata columns are to be written before the value columns do it here. 
		if (props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		//write the column values
		formatBeforeValues(tx, op, tMeta, sb);
		
		//If the metadata columns are to be written after the value columns do it here.
		if (!props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		formatLineDelimiter(sb);
	}
	
	/**
	 * Format an insert or update operation.
	 * @param type
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatAfterValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		
		//If the metadata columns are to be written before the value columns do it here.
		if (props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		//write the column values
		formatAfterValues(tx, op, tMeta, sb);
		
		//If the metadata columns are to be written after the value columns do it here.
		if (!props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		formatLineDelimiter(sb);
	}
	
	/**
	 * Used to format a truncate operation.
	 * @param type
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatEmptyValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		//If the metadata columns are to be written before the value columns do it here.
		if (props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		//write the column values
		formatEmptyValues(tx, op, tMeta, sb);
		
		//If the metadata columns are to be written after the value columns do it here.
		if (!props.isWriteMetaColumnsBeforeColumnValues()) {
			formatMetadata(type, tx, op, tMeta, sb);
		}
		
		formatLineDelimiter(sb);
	}
	
	/**
	 * Method that formats all of the meta-data information, either as meta-columns
	 * or as the standard metadata fields.
	 * @param type
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatMetadata(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		// Every metadata writer ends each field with the field delimiter. When metadata comes
		// first, that trailing delimiter separates it from the first column value. When it comes
		// last, the fields are built in a separate builder so the last delimiter can be moved to
		// the front instead. Example with delimiter ",": metaSb "I,T1," becomes ",I,T1" after the
		// values, so the line does not end in a delimiter.
		if (props.isWriteMetaColumnsBeforeColumnValues()) { //write the meta-data columns first
			if (isMetaColumnsEnabled()) {
				formatMetaColumns(type, tx, op, tMeta, sb);
			} else {
				formatStandardMetadata(type ,tx, op, tMeta, sb);
			}
		} else {  //write the meta-data column after the column values
			StringBuilder metaSb = new StringBuilder();
			if (isMetaColumnsEnabled()) {
				formatMetaColumns(type, tx, op, tMeta, metaSb);
			} else {
				formatStandardMetadata(type ,tx, op, tMeta, metaSb);
			}
			String meta = metaSb.toString();
			//drop the trailing field delimiter
			if (!meta.isEmpty()) {
				// This relies on metaSb always ending in exactly one field delimiter. STRING,
				// LONG, MAP, LIST and the standard fields all append one after their value.
				meta = meta.substring(0, meta.length() - props.getFieldDelimiter().length());
			}
			
			// If all metadata fields are switched off, nothing is written, including the
			// separating delimiter.
			if (!meta.isEmpty()) {
				sb.append(props.getFieldDelimiter());
				sb.append(meta);
			}			
		}
	}
	
	private void formatStandardMetadata(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		//op_type
		formatOpType(type, sb);
		//table
		formatTableName(tMeta, sb);
		//op timestamp
		formatOperationTimestamp(op, sb);
		//current timestamp
		formatCurrentTimestamp(sb);
		//position
		formatPosition(op, sb);
		//token
		formatTokens(op, sb);
	}
	
	private void formatMetaColumns(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		List<MetaColumn> metacols = getMetaColumns(op, tMeta, type);
		
		for (MetaColumn metacol : metacols) {
			if (props.isIncludeMetaColumnNames()) {
				writeString(sb, metacol.getFieldName(), true);
			}
			
			// Metadata column names are written quoted, each followed by the field delimiter.
			// STRING values are escaped, while LONG values are written unquoted. Null values use
			// the null representation without quotes.
			switch(metacol.getValueType()) {
			case STRING:
				if (metacol.getValue() != null) {
					writeString(sb, escapeString != null ? escapeString.escape(metacol.getValue().toString()) : metacol.getValue().toString(), true);
				} else {
					//null value print the null value
					writeNonString(sb, props.getNullOutputValue(), true);
				}
				break;
			case LONG:
				if (metacol.getValue() != null) {
					writeNonString(sb, metacol.getValue().toString(), true);
				} else {
					//null value print the null value
					writeNonString(sb, props.getNullOutputValue(), true);
				}
				break;
			// The whole map becomes one field inside a single pair of quotes. Pairs are joined
			// with the pair delimiter and keys with the key-value delimiter. Only the values are
			// escaped, not the keys.
			case MAP:
				boolean firstPass = true;
				wrapStringsInQuotes(sb);
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>)metacol.getValue();
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (!firstPass) {
						sb.append(props.getKeyValuePairDelimiter());
					} 
					firstPass = false;
					sb.append(key);
					sb.append(props.getKeyValueDelimiter());
					if (escapeString != null) {
						sb.append(escapeString.escape(value));
					} else {
						sb.append(value);
					}
				}
				wrapStringsInQuotes(sb);
				sb.append(props.getFieldDelimiter());
				break;
			// List elements are joined with the key-value-pair delimiter, and the whole list is
			// quoted as one field.
			case LIST:
				boolean firstValue = true;
				wrapStringsInQuotes(sb);
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>)metacol.getValue();
				for (String val : list) {
					if (!firstValue) {
						sb.append(props.getKeyValuePairDelimiter());
					}
					firstValue = false;
					if (escapeString != null) {
						sb.append(escapeString.escape(val));
					} else {
						sb.append(val);
					}
				}
				wrapStringsInQuotes(sb);
				sb.append(props.getFieldDelimiter());
				break;
			}
		} 
	}
	
	/**
	 * Nothing is written at transaction boundaries. Each operation produces its own complete line
	 * or lines.
	 */
	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) {
		//do nothing here...
	}

	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) {
		//do nothing here..
	}
	
	/**
	 * Output the op type based on formatter properties. 
	 * @param type
	 * @param sb
	 */
	private void formatOpType(DsOperation.OpType type, StringBuilder sb) {
		if (!props.isIncludeOpType()) {
			return;
		}
		
		if (props.isIncludeMetaColumnNames()) {
			writeString(sb, "op_type", true);
		}
		
		// PK update handling passes DO_UPDATE, DO_DELETE or DO_INSERT here, so the key written
		// follows that handling rather than the original op type.
		if (type.isInsert()) {
			writeString(sb, insertOpKey, true);
		} else if (type.isUpdate()) {
			writeString(sb, updateOpKey, true);
		} else if (type.isDelete()) {
			writeString(sb, deleteOpKey, true);
		} else if (type.isTruncate()) {
			writeString(sb, truncateOpKey, true);
		}
	}
	
	/**
	 * Output the full table name if configured.
	 * @param tMeta
	 * @param sb
	 */
	private void formatTableName(TableMetaData tMeta, StringBuilder sb) {
		if (!props.isIncludeTableName()) {
			return;
		}
		
		if (props.isIncludeMetaColumnNames()) {
			writeString(sb, "table", true);
		}
		
		// Uses the original table name, as stored in the metadata.
		writeString(sb, tMeta.getTableName().getOriginalName(), true);
	}

	/**
	 * Write token key value pairs using value pair formatting.
	 * @param op
	 * @param sb
	 */
	private void formatTokens(DsOperation op, StringBuilder sb) {
		// Tokens are written only when the op asks for them. An empty token map still produces a
		// field, which is empty, or just two quote characters when quoting is on. Token keys are
		// not escaped, only the values.
		if (op.getIncludeTokens()) {
			if (props.isIncludeMetaColumnNames()) {
				writeString(sb, "tokens", true);
			}
			boolean firstPass = true;
			wrapStringsInQuotes(sb);
			for (DsToken token : op.getTokens().values()) {
				if (!firstPass) {
					sb.append(props.getKeyValuePairDelimiter());
				} 
				firstPass = false;
				sb.append(token.getKey());
				sb.append(props.getKeyValueDelimiter());

				if (escapeString != null) {
					sb.append(escapeString.escape(token.getValue()));
				} else {
					sb.append(token.getValue());
				}

			}
			wrapStringsInQuotes(sb);
			sb.append(props.getFieldDelimiter());
		}
	}
	
	/**
	 * Write before column values.
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatBeforeValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		int cIndex = 0;
		boolean firstPass = true;
		
		if (!props.isIncludeGroupCols()) {
			for (DsColumn col : op.getColumns()) {
				// The delimiter goes before every column except the first, so the value list has
				// no trailing delimiter. The metadata block adds its own.
				if (!firstPass) {
					sb.append(props.getFieldDelimiter());
				}
				firstPass = false;
				
				// Column metadata is matched to op columns by position. The i-th op column is
				// described by the i-th table column.
				ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
				DsColumn beforeCol = col.getBefore();
				if (props.isIncludeColumnNames()) {
					writeString(sb, cMeta.getOriginalColumnName(), true);
				} 
				// A null value prints the null representation unquoted. A missing before image
				// prints the missing representation unquoted. A binary value is quoted if
				// configured but never escaped.
				if (beforeCol != null) {
					if (beforeCol.isValueNull()) {
						//null value print the null value
						writeNonString(sb, props.getNullOutputValue(), false);
					} else if (beforeCol.hasBinaryValue()) {
						//print the binary value
						writeString(sb, beforeCol.getValue(), false);
					} else {
						String colValue;
						if (escapeString != null) {
							colValue = escapeString.escape(beforeCol.getValue());
						} else {
							colValue = beforeCol.getValue();
						}
						writeColumnValue(sb, cMeta, colValue);
					}
				} else  {
					//missing value print the missing value
					writeNonString(sb, props.getMissingOutputValue(), false);
				}
			}
		} else {
			includeBeforeWithGroupCols(tx, op, tMeta, sb);
		}
	}
	
	private void includeBeforeWithGroupCols(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		// Grouped layout writes all column names first, each followed by the delimiter, and then
		// all values. Example with columns A, B and delimiter ",": "A,B,1,2". The value loop below
		// writes no names.
		int cIndex = 0;
		boolean firstPass = true;		
		
		int size = op.getColumns().size();
		// This loop writes nothing when column names are off. It covers as many table columns as
		// the op has columns.
		for (int i=0;i<size;i++) {
			ColumnMetaData cMeta = tMeta.getColumnMetaData(i);
			if (props.isIncludeColumnNames()) {
				writeString(sb, cMeta.getOriginalColumnName(), true);
			}
		}
		
		
		for (DsColumn col : op.getColumns()) {
			if (!firstPass) {
				sb.append(props.getFieldDelimiter());
			}
			firstPass = false;
			
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
			DsColumn beforeCol = col.getBefore();
			
			if (beforeCol != null) {
				if (beforeCol.isValueNull()) {
					//null value print the null value
					writeNonString(sb, props.getNullOutputValue(), false);
				} else if (beforeCol.hasBinaryValue()) {
					//print the binary value
					writeString(sb, beforeCol.getValue(), false);
				} else {
					String colValue;
					if (escapeString != null) {
						colValue = escapeString.escape(beforeCol.getValue());
					} else {
						colValue = beforeCol.getValue();
					}
					writeColumnValue(sb, cMeta, colValue);
				}
			} else  {
				//missing value print the missing value
				writeNonString(sb, props.getMissingOutputValue(), false);
			}
		}
	}
	
	/**
	 * Write after column values.
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatAfterValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		int cIndex = 0;
		boolean firstPass = true;
		if (!props.isIncludeGroupCols()) {
			for (DsColumn col : op.getColumns()) {
				if (!firstPass) {
					sb.append(props.getFieldDelimiter());
				}
				firstPass = false;
				
				ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
				DsColumn afterCol = col.getAfter();

				if (props.isIncludeColumnNames()) {
					writeString(sb, cMeta.getOriginalColumnName(), true);
				}
					
				if (afterCol != null) {
					if (afterCol.isValueNull()) {
						writeNonString(sb, props.getNullOutputValue(), false);
					} else if (afterCol.hasBinaryValue()) {
						writeString(sb, afterCol.getValue(), false);
					} else {
						String colValue;

						if (escapeString != null) {
							colValue = escapeString.escape(afterCol.getValue());
						} else {
							colValue = afterCol.getValue();
						}
						
						writeColumnValue(sb, cMeta, colValue);	
					}
				
				} else {
					//missing value print the missing value
					writeNonString(sb, props.getMissingOutputValue(), false);
				}
			}
		} else {
			includeAfterWithGroupCols(tx, op, tMeta, sb);
		}
	}
	
	private void includeAfterWithGroupCols(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		int cIndex = 0;
		boolean firstPass = true;
		
		int size = op.getColumns().size();
		for (int i=0;i<size;i++) {
			ColumnMetaData cMeta = tMeta.getColumnMetaData(i);
			if (props.isIncludeColumnNames()) {
				writeString(sb, cMeta.getOriginalColumnName(), true);
			}
		}
		
		// Resets the index so the value loop starts again from the first table column.
		cIndex = 0;
		for (DsColumn col : op.getColumns()) {
			if (!firstPass) {
				sb.append(props.getFieldDelimiter());
			}
			firstPass = false;
			
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
			DsColumn afterCol = col.getAfter();

			if (afterCol != null) {
				if (afterCol.isValueNull()) {
					writeNonString(sb, props.getNullOutputValue(), false);
				} else if (afterCol.hasBinaryValue()) {
					writeString(sb, afterCol.getValue(), false);
				} else {
					String colValue;

					if (escapeString != null) {
						colValue = escapeString.escape(afterCol.getValue());
					} else {
						colValue = afterCol.getValue();
					}
					
					writeColumnValue(sb, cMeta, colValue);	
				}
			
			} else {
				//missing value print the missing value
				writeNonString(sb, props.getMissingOutputValue(), false);
			}
		}
	}
	
	/**
	 * Write missing values.  This is generally used when truncate empty data.
	 * @param tx
	 * @param op
	 * @param tMeta
	 * @param sb
	 */
	private void formatEmptyValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
		int cIndex = 0;
		boolean firstPass = true;
		
		// A truncate writes the missing representation for every column. It ignores the
		// grouped-column setting and never looks at before or after images.
		for (DsColumn col : op.getColumns()) {
			if (!firstPass) {
				sb.append(props.getFieldDelimiter());
			}
			firstPass = false;
						
			ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

			if (props.isIncludeColumnNames()) {
				writeString(sb, cMeta.getOriginalColumnName(), true);
			}
			
			writeNonString(sb, props.getMissingOutputValue(), false);
		}
	}
					
	/**
	 * Include the operation timestamp if configured.
	 * @param op
	 * @param sb
	 */
	private void formatOperationTimestamp(DsOperation op, StringBuilder sb) {
		if (props.isIncludeOpTimestamp()) {
			
			if (props.isIncludeMetaColumnNames()) {
				writeString(sb, "op_ts", true);
			}
			
			writeString(sb, op.getTimestampAsString(), true);
		}
	}
	
	/**
	 * Include the current timestamp if configured.
	 * @param sb
	 */
	private void formatCurrentTimestamp(StringBuilder sb) {
		if (props.isIncludeCurrentTimestamp()) {
			
			if (props.isIncludeMetaColumnNames()) {
				writeString(sb, "current_ts", true);
			}
			
			// The value is generated at write time. It is not taken from the operation.
			writeString(sb, NgUniqueTimestamp.generateUniqueTimestamp(props.isUseIso8601Format()), true);
		}
	}
	
	/**
	 * Include the position in the trail if configured. 
	 * @param op
	 * @param sb
	 */
	private void formatPosition(DsOperation op, StringBuilder sb) {
		if (props.isIncludePosition()) {
			
			if (props.isIncludeMetaColumnNames()) {
				writeString(sb, "pos", true);
			}
			
			writeString(sb, op.getPosition(), true);
		}
	}
	
	/**
	 * Include the line delimiter.
	 * @param sb
	 */
	private void formatLineDelimiter(StringBuilder sb) {
		// Appended once per line. PK delete-insert calls it once in each of its two builders.
		sb.append(props.getLineDelimiter());
	}

	@Override
	public NgFormattedData createNgFormattedData() {
		// With no encoding set, the platform default charset is used, which matches the
		// configuration summary. An unknown or illegal charset name makes Charset.forName throw.
		return new NgStringBuilderFormattedData((props.getCharset() != null) ?  Charset.forName(props.getCharset()) : Charset.defaultCharset());
	}	
	
	@Override
	public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText)  throws Exception {
		// Only DDL that changes the schema invalidates the cached field description for that
		// object.
		if (NgUtil.ddlOperationRequiresSchemaChange(opType, objectType)) {
			dtfd.metadataChange(objectName);
		}
	}
	
	@Override
	public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
		// The event source is expected to be the TableMetaData of the changed table. The cached
		// description is dropped by the table's original name.
		TableMetaData tMeta = (TableMetaData)e.getEventSource();
		String tableName = tMeta.getTableName().getOriginalName();
		dtfd.metadataChange(tableName);
	}
	
	/**
	 * Does the work of writing the column value. Checks for the type
	 * and whether or not the column is a number and doesn't need quoted.
	 * @param sb
	 * @param cMeta
	 * @param colValue
	 */
	private void writeColumnValue(StringBuilder sb, ColumnMetaData cMeta, String colValue) {
		// Numeric GG types are written unquoted. ASCII types are unquoted only when their subtype
		// is float or fixed precision, meaning numbers carried as text. Every other type falls
		// through and is quoted when quoting is on.
		switch(cMeta.getDataType().getGGDataType()) {
		case GG_ASCII_F :
		case GG_ASCII_V : {
			// colValue has already been escaped by the caller. This method only decides whether
			// quotes are added.
			if (cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT || cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
				writeNonString(sb, colValue, false);
				return;
			}
			break;
		}
		case GG_DOUBLE_F :
		case GG_DOUBLE_V :
		case GG_16BIT_S :
		case GG_16BIT_U :
		case GG_32BIT_S :
		case GG_32BIT_U :
		case GG_64BIT_S :
		case GG_64BIT_U :
		case GG_REAL :
		case GG_DOUBLE :
		case GG_IEEE_REAL :
		case GG_IEEE_DOUBLE :
		case GG_DEC_U :
		case GG_DEC_LSS :
		case GG_DEC_LSE :
		case GG_DEC_TSS :
		case GG_DEC_TSE :
		case GG_DEC_PACKED : {
			writeNonString(sb, colValue, false);
			return;
		}
		default : {
			break;
		}
		}
		
		
		//default, write the value as a string
		writeString(sb, colValue, false);

	}
	
	/**
	 * Write a String field out using string wrapping if appropriate
	 * @param sb
	 * @param str
	 * @param includeFieldDelimiter
	 */
	private void writeString(StringBuilder sb, String str, boolean includeFieldDelimiter) {
		// The quote character is added on both sides of the value. Characters inside str are not
		// changed here.
		wrapStringsInQuotes(sb);
		sb.append(str);
		wrapStringsInQuotes(sb);
		
		if (includeFieldDelimiter) {
			sb.append(props.getFieldDelimiter());
		}
	}
	
	/**
	 * Write out a non string value as is, without quotes.
	 * @param sb
	 * @param str
	 * @param includeFieldDelimiter
	 */
	private void writeNonString(StringBuilder sb, String str, boolean includeFieldDelimiter) {
		sb.append(str);
		if (includeFieldDelimiter) {
			sb.append(props.getFieldDelimiter());
		}
	}
	
	/**
	 * Wrap the string in quotes if needed.
	 * @param sb
	 */
	private void wrapStringsInQuotes(StringBuilder sb) {
		if (props.isWrapStringsInQuotes()) {
			sb.append(props.getQuoteCharacter());
		}
	}

}
