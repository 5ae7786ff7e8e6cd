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
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.generic.AbstractNgFormatter;
import oracle.goldengate.util.EscapeString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats transaction operations into delimited text strings.
 */
public class DelimitedTextOpFormatter extends AbstractNgFormatter {

    private static final Logger logger = LoggerFactory.getLogger(DelimitedTextOpFormatter.class);

    /** The delimited text properties container. */
    private DelimitedTextProperties props = new DelimitedTextProperties();

    /** The field descriptions. */
    private DelimitedTextFieldDescription dtfd;

    /** The EscapeString utility class instance. */
    private EscapeString escapeString;


    /*------------------ Delimited Text properties  ---------------------------------------------- */
    /**
     * Gets if the formatter is configured to write operation which capture meta column data
     * before or after the column data in the format.
     *
     * @return true if the meta column data fields will be written before the column data fields
     */
    public boolean isWriteMetaColumnsBeforeColumnValues() { return props.isWriteMetaColumnsBeforeColumnValues(); }

    /**
     * Sets true meta column data fields will be written before the column data fields
     *
     * @param writeMetaColumnsBeforeColumnValues boolean on the output location of the column data fields
     */
    public void setWriteMetaColumnsBeforeColumnValues(boolean writeMetaColumnsBeforeColumnValues) {
        props.setWriteMetaColumnsBeforeColumnValues(writeMetaColumnsBeforeColumnValues);
    }

    /**
     * Sets if the formatter writes the name of the column in the output.
     *
     * @param includeColNames "true" if the column names are included in the output
     */
    public void setIncludeColumnNames(String includeColNames) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; null or any other
        // text turns the option off.
        props.setIncludeColumnNames(Boolean.parseBoolean(includeColNames));
    }

    /**
     * Sets if the formatter writes the metacolumn names in the output.
     *
     * @param includeMetaColNames "true" if the metacolumn names are included in the output
     */
    public void setIncludeMetaColumnNames(String includeMetaColNames) {
        props.setIncludeMetaColumnNames(Boolean.parseBoolean(includeMetaColNames));
    }

    /**
     * Sets if the formatter writes the operation timestamp in the output.
     *
     * @param includeOpTS "true" if the operation timestamp is included in the output
     */
    public void setIncludeOpTimestamp(String includeOpTS) {
        props.setIncludeOpTimestamp(Boolean.parseBoolean(includeOpTS));
    }

    /**
     * Sets if the formatter writes a timestamp of when the formatter
     * records the data.
     *
     * @param includeCurrentTS "true" if a timestamp of when the formatter records the data is included in the output
     */
    public void setIncludeCurrentTimestamp(String includeCurrentTS) {
        props.setIncludeCurrentTimestamp(Boolean.parseBoolean(includeCurrentTS));
    }

    /**
     * Sets if the formatter writes the operation type in the output.
     *
     * @param includeOpType "true" if the operation type is included in the output
     */
    public void setIncludeOpType(String includeOpType) {
        props.setIncludeOpType(Boolean.parseBoolean(includeOpType));
    }

    /**
     * Sets the character set encoding to use when writing the delimited text data.
     * If not set, the platform's default encoding will be used.
     *
     * @param enc a standard character set name.
     */
    public void setEncoding(String enc) { props.setCharset(enc); }

    /**
     * Sets the delimiter which is used between fields.
     *
     * @param delim a string of characters to delimit fields.
     */
    public void setFieldDelimiter(String delim) { props.setFieldDelimiter(delim); }

    /**
     * Sets the delimiter which is used at the end of a line.
     *
     * @param delim a string of characters to end a line.
     */
    public void setLineDelimiter(String delim) { props.setLineDelimiter(NgUtil.unwrapCData(delim)); }

    /**
     * This method is deprecated.  Use {@link #setDisableEscaping(boolean)} instead.
     *
     * @param multiCharacterDelimiter disable delimiter escaping
     * @see #setDisableEscaping(boolean)
     */
    @Deprecated
    public void setMultiCharacterDelimiter(boolean multiCharacterDelimiter) {
        // Passing true here disables escaping, just as setDisableEscaping(true) does.
        props.setDisableEscaping(multiCharacterDelimiter);
    }

    /**
     * Sets if delimiters in their respective values should be escaped or not.  If disabled, multi-character field,
     * key-value or key-value pair delimiters can be specified.
     *
     * @param de disable delimiter escaping
     * @see #setMultiCharacterDelimiter(boolean)
     */
    public void setDisableEscaping(boolean de) {
        // With escaping on, escapeString is created in init, so this must be set before init to
        // take effect.
        props.setDisableEscaping(de);
    }

    /**
     * Sets if the formatter should include the table name in the output.
     *
     * @param includeTableName a boolean string determining if the table name is included in the output
     */
    public void setIncludeTableName(String includeTableName) { props.setIncludeTableName(Boolean.parseBoolean(includeTableName)); }

    /**
     * Sets the delimiter between keys and values in map fields.
     *
     * @param delim a string of characters for a key value delimiter
     */
    public void setKeyValueDelimiter(String delim) { props.setKeyValueDelimiter(NgUtil.unwrapCData(delim)); }

    /**
     * Sets the delimiter for key value pairs in map fields.
     *
     * @param delim a string of characters for a key value pair delimiter
     */
    public void setKeyValuePairDelimiter(String delim) { props.setKeyValuePairDelimiter(NgUtil.unwrapCData(delim)); }

    /**
     * Sets the how a null field value should be represented.
     *
     * @param nullValue a string indicating how a null value should be represented
     */
    public void setNullValueRepresentation(String nullValue) { props.setNullOutputValue(NgUtil.unwrapCData(nullValue)); }

    /**
     * Sets the how a missing field value should be represented. Generally, a missing field indicates
     * that data for the column is not present in the trail.
     *
     * @param missingValue a string indicating how a missing value should be represented
     */
    public void setMissingValueRepresentation(String missingValue) { props.setMissingOutputValue(NgUtil.unwrapCData(missingValue)); }

    /**
     * Indicates if the position should be included in the output. When turned on, the formatter reports the position of the operation in the
     * source trail file in the output.
     *
     * @param includePos indicates if the position should be included in the output
     */
    public void setIncludePosition(String includePos) { props.setIncludePosition(Boolean.parseBoolean(includePos)); }

    /**
     * Indicates if timestamps are output in ISO-8601 format.
     *
     * @param iso8601 indicates if timestamps are output in ISO-8601 format
     */
    public void setIso8601Format(boolean iso8601) { props.setUseIso8601Format(iso8601); }

    /**
     * Indicates if string values will be wrapped in quotes.
     *
     * @param wsiq indicates if string columns should be wrapped in quotes
     */
    public void setWrapStringsInQuotes(boolean wsiq) { props.setWrapStringsInQuotes(wsiq); }

    /**
     * Indicates the character which should be used to quote string columns.
     *
     * @param qc the character to quote strings
     */
    public void setQuoteCharacter(String qc) { props.setQuoteCharacter(NgUtil.unwrapCData(qc)); }

    /**
     * Indicates if the formatter should output columns in groups -
     * first a set of all names, followed by a set of all beforeImages,
     * followed by a set of all afterImages.
     *
     * @param groupCols Indicates if columns are to be grouped.
     */
    public void setIncludeGroupCols(boolean groupCols) { props.setIncludeGroupCols(groupCols); }


    /**
     * {@inheritDoc}
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        super.init(conf, meta);

        // dtfd gets a copy of the include flags as they are when init runs, while the rest of the
        // formatter reads props on every call. Property setters should therefore be called before
        // init. Before columns are always flagged because every value layout writes a before
        // value.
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
        dtfd.setIncludeBeforeCols(true);

        Set<String> escapeCharacters = null;

        // The summary is built only when info logging is on, so it costs nothing otherwise.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();

            sb.append("**** Begin Delimited Text Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());

            if (props.isIncludeOpType()) {
                sb.append("  Output has been configured to include a field for operation type.");
                sb.append(System.lineSeparator());
                sb.append("    The key for insert operations is [").append(insertOpKey).append("].");
                sb.append(System.lineSeparator());
                sb.append("    The key for update operations is [").append(updateOpKey).append("].");
                sb.append(System.lineSeparator());
                sb.append("    The key for delete operations is [").append(deleteOpKey).append("].");
                sb.append(System.lineSeparator());
                sb.append("    The key for truncate operations is [").append(truncateOpKey).append("].");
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
                }
                else {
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
                sb.append("  Output has been configured to wrap strings in quotes using character [").append(props.getQuoteCharacter()).append("].");
            } else {
                sb.append("  Output has been configured not to wrap strings in double quotes.");
            }
            sb.append(System.lineSeparator());
            if (props.getCharset() == null) {
                sb.append("  Delimited Text output will be in the native system encoding.");
            } else {
                sb.append("  Delimited Text output will be encoded using the [").append(props.getCharset()).append("] character set.");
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

        // Creates the escapeString helper if enabled.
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
     * {@inheritDoc}
     */
    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {

        try {

            // Field descriptions are logged before any output is written for this operation.
            dtfd.logFieldDescriptions(tMeta, op, metaColFactory);

            // This cast relies on output having been created by createNgFormattedData. Any other
            // NgFormattedData type throws ClassCastException here. All text goes into builder 0.
            NgStringBuilderFormattedData sbFormattedData = (NgStringBuilderFormattedData) output;
            StringBuilder sb = sbFormattedData.getStringBuilder(0);

            if (op.getOperationType().isInsert() || op.getOperationType().isDelete() || op.getOperationType().isUpdate()) {
                formatValuesOp(op.getOperationType(), tx, op, tMeta, sb);
            } else if (op.getOperationType().isTruncate()) {
                formatEmptyValuesOp(op.getOperationType(), tx, op, tMeta, sb);
            } else {
                logger.warn("Delimited Text Formatter encounted an unknown operation [" + op.getOperationType() + "].");
            }

            // Always end the line with a delimiter
            formatLineDelimiter(sb);
        }
        catch (Exception e) {
            // The exception is logged here and then rethrown unchanged so the caller still sees
            // the failure.
            logger.error("The Delimited Text Formatter formatOp operation failed.", e);
            throw e;
        }
    }

    /**
     * Metadata is written either before or after the column values, depending on the flag;
     * formatMetadata decides how the delimiters go around it.
     */
    private void formatValuesOp(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {

        if (props.isWriteMetaColumnsBeforeColumnValues()) {
            formatMetadata(type, tx, op, tMeta, sb);
        }

        formatValues(tx, op, tMeta, sb);

        if (!props.isWriteMetaColumnsBeforeColumnValues()) {
            formatMetadata(type, tx, op, tMeta, sb);
        }
    }

    private void formatEmptyValuesOp(DsOperation.OpType type,DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {

        if (props.isWriteMetaColumnsBeforeColumnValues()) {
            formatMetadata(type, tx, op, tMeta, sb);
        }

        formatEmptyValues(tx, op, tMeta, sb);

        if (!props.isWriteMetaColumnsBeforeColumnValues()) {
            formatMetadata(type, tx, op, tMeta, sb);
        }
    }

    private void formatMetadata(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {

        if (props.isWriteMetaColumnsBeforeColumnValues()) {
            if (isMetaColumnsEnabled()) {
                formatMetaColumns(type, tx, op, tMeta, sb);
            } else {
                formatStandardMetadata(type, tx, op, tMeta, sb);
            }
        } else {
            // When metadata follows the column values, it is built apart so its trailing delimiter
            // can be moved to the front. The values then end with "|I|T1" rather than "|I|T1|",
            // and the line delimiter comes straight after the last field. When metadata comes
            // first, its trailing delimiter is kept, because it separates the metadata from the
            // first column value.
            StringBuilder metaSb = new StringBuilder();
            if (isMetaColumnsEnabled()) {
                formatMetaColumns(type, tx, op, tMeta, metaSb);
            } else {
                formatStandardMetadata(type, tx, op, tMeta, metaSb);
            }
            String meta = metaSb.toString();
            // Drop the trailing field delimiter
            if (!meta.isEmpty()) {
                // Every metadata writer ends its field with a field delimiter, so metaSb always
                // ends with one when it is non-empty. Removing exactly
                // getFieldDelimiter().length() characters keeps this correct for multi-character
                // delimiters. For example, with "|" the text "I|T1|" becomes "I|T1".
                meta = meta.substring(0, meta.length() - props.getFieldDelimiter().length());
            }

            if (!meta.isEmpty()) {
                sb.append(props.getFieldDelimiter());
                sb.append(meta);
            }
        }
    }

    /**
     * The call order here fixes the order of the metadata fields in the output: op type, table, op
     * timestamp, current timestamp, position, tokens.
     */
    private void formatStandardMetadata(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        formatOpType(type, sb);
        formatTableName(tMeta, sb);
        formatOperationTimestamp(op, sb);
        formatCurrentTimestamp(sb);
        formatPosition(op, sb);
        formatTokens(op, sb);
    }

    private void formatMetaColumns(DsOperation.OpType type, DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        List<MetaColumn> metacols = getMetaColumns(op, tMeta, type);
        for (MetaColumn metacol : metacols) {
            if (props.isIncludeMetaColumnNames()) {
                writeString(sb, metacol.getFieldName(), true);
            }
            // A null STRING or LONG value is written as the null-value text without quotes. A
            // non-null string is escaped before it is quoted.
            switch (metacol.getValueType()) {
                case STRING:
                    if (metacol.getValue() != null) {
                        writeString(sb, escapeString != null ? escapeString.escape(metacol.getValue().toString()) : metacol.getValue().toString(), true);
                    } else {
                        writeNonString(sb, props.getNullOutputValue(), true);
                    }
                    break;
                case LONG:
                    if (metacol.getValue() != null) {
                        writeNonString(sb, metacol.getValue().toString(), true);
                    } else {
                        writeNonString(sb, props.getNullOutputValue(), true);
                    }
                    break;
                // The whole map is one quoted field of key/value pairs, with no delimiter before
                // the first pair. Only the values are escaped; keys are appended as they are. An
                // empty map produces just the quotes followed by the field delimiter.
                case MAP:
                    boolean firstPass = true;
                    wrapStringsInQuotes(sb);
                    Map<String, String> map = (Map<String, String>) metacol.getValue();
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
            } // End Switch
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) { }


    /**
     * When op type is on, the "op_type" name field is written before the type check. formatOp only
     * reaches here for insert, update, delete and truncate, so a value always follows it.
     */
    private void formatOpType(DsOperation.OpType type, StringBuilder sb) {
        if (!props.isIncludeOpType()) {
            return;
        }

        if (props.isIncludeMetaColumnNames()) {
            writeString(sb, "op_type", true);
        }

        if (type.isInsert()) {
            writeString(sb, insertOpKey, true);
        }
        else if (type.isUpdate()) {
            writeString(sb, updateOpKey, true);
        }
        else if (type.isDelete()) {
            writeString(sb, deleteOpKey, true);
        }
        else if (type.isTruncate()) {
            writeString(sb, truncateOpKey, true);
        }
    }

    private void formatTableName(TableMetaData tMeta, StringBuilder sb) {
        if (!props.isIncludeTableName()) {
            return;
        }
        if (props.isIncludeMetaColumnNames()) {
            writeString(sb, "table", true);
        }

        // This writes the table's original name, the same form passed to dtfd on metadata changes.
        writeString(sb, tMeta.getTableName().getOriginalName(), true);
    }

    private void formatTokens(DsOperation op, StringBuilder sb) {
        if (op.getIncludeTokens()) {

            if (props.isIncludeMetaColumnNames()) {
                writeString(sb, "tokens", true);
            }

            boolean firstPass = true;
            wrapStringsInQuotes(sb);
            // Tokens use the same single-field map layout as MAP meta columns. Token keys are not
            // escaped, and the field is written whenever the operation includes tokens, even if
            // there are none.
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

    private void formatValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        int cIndex = 0;
        boolean firstPass = true;

        // In the ungrouped layout, each column writes its optional name, its before value and its
        // after value, and columns are joined by the field delimiter with none at the end. For
        // example, with columns A and B: "A|b1|a1|B|b2|a2".
        if (!props.isIncludeGroupCols()) {
            for (DsColumn col : op.getColumns()) {
                if (!firstPass) {
                    sb.append(props.getFieldDelimiter());
                }
                firstPass = false;

                ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

                DsColumn beforeCol = col.getBefore();

                if (props.isIncludeColumnNames()) {
                    writeString(sb, cMeta.getOriginalColumnName(), true);
                }

                // A null before image means the column is absent from the trail, so the
                // missing-value text is written. A present column whose value is null gets the
                // null-value text. Neither text is quoted.
                if (beforeCol != null) {
                    if (beforeCol.isValueNull()) {
                        writeNonString(sb, props.getNullOutputValue(), false);
                    }
                    else if (beforeCol.hasBinaryValue()) {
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
                }
                else
                {
                    writeNonString(sb, props.getMissingOutputValue(), false);
                }


                sb.append(props.getFieldDelimiter());

                DsColumn afterCol = col.getAfter();

                if (afterCol != null) {
                    if (afterCol.isValueNull()) {
                        writeNonString(sb, props.getNullOutputValue(), false);
                    }
                    else if (afterCol.hasBinaryValue()) {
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
                }
                else
                {
                    writeNonString(sb, props.getMissingOutputValue(), false);
                }
            }
        }
        else {
            formatValuesWithGroupCols(tx, op, tMeta, sb);
        }
    }

    private void formatValuesWithGroupCols(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        int cIndex = 0;
        boolean firstPass = true;
        int size = op.getColumns().size();

        // Column names are looked up by position from 0 to size - 1, which requires the
        // operation's columns to match the table metadata order. Each name carries its own
        // trailing delimiter, so the names run straight into the first before value. For example,
        // with columns A and B: "A|B|b1|b2|a1|a2".
        for (int i = 0; i < size; i++) {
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
                    writeNonString(sb, props.getNullOutputValue(), false);
                }
                else if (beforeCol.hasBinaryValue()) {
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
            }
            else
            {
                writeNonString(sb, props.getMissingOutputValue(), false);
            }
        }

        // The index is reset so that after images line up with the same column metadata as the
        // before images.
        cIndex = 0;
        for (DsColumn col : op.getColumns()) {
            // firstPass stays false after the before-image loop whenever there is at least one
            // column, so the first after value is still separated from the last before value. With
            // no columns, neither loop writes anything.
            if (!firstPass) {
                sb.append(props.getFieldDelimiter());
            }
            firstPass = false;

            ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

            DsColumn afterCol = col.getAfter();
            if (afterCol != null) {
                if (afterCol.isValueNull()) {
                    writeNonString(sb, props.getNullOutputValue(), false);
                }
                else if (afterCol.hasBinaryValue()) {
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
            }
            else
            {
                writeNonString(sb, props.getMissingOutputValue(), false);
            }
        }
    }

    /**
     * Truncates carry no row images, so each column gets only one field (plus its name if
     * enabled), holding the missing-value text. That is half as many value fields as an insert,
     * update or delete would have.
     */
    private void formatEmptyValues(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        int cIndex = 0;
        boolean firstPass = true;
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

    private void formatOperationTimestamp(DsOperation op, StringBuilder sb) {
        if (props.isIncludeOpTimestamp()) {
            if (props.isIncludeMetaColumnNames()) {
                writeString(sb, "op_ts", true);
            }

            writeString(sb, op.getTimestampAsString(), true);
        }
    }

    private void formatCurrentTimestamp(StringBuilder sb) {
        if (props.isIncludeCurrentTimestamp()) {
            if (props.isIncludeMetaColumnNames()) {
                writeString(sb, "current_ts", true);
            }
            // This timestamp is created at format time, not taken from the source, so it differs
            // between runs over the same trail.
            writeString(sb, NgUniqueTimestamp.generateUniqueTimestamp(props.isUseIso8601Format()), true);
        }
    }

    private void formatPosition(DsOperation op, StringBuilder sb) {
        if (props.isIncludePosition()) {
            if (props.isIncludeMetaColumnNames()) {
                writeString(sb, "pos", true);
            }
            writeString(sb, op.getPosition(), true);
        }
    }

    /**
     * Every call to formatOp ends by appending this once.
     */
    private void formatLineDelimiter(StringBuilder sb) {
        sb.append(props.getLineDelimiter());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NgFormattedData createNgFormattedData() {
        // With no charset set, the platform default is used. An invalid or unsupported name makes
        // Charset.forName throw when the formatted data is created.
        return new NgStringBuilderFormattedData((props.getCharset() != null) ? Charset.forName(props.getCharset()) : Charset.defaultCharset());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) throws Exception {
        // dtfd is notified only for DDL that NgUtil reports as changing the schema; other DDL
        // produces no output.
        if (NgUtil.ddlOperationRequiresSchemaChange(opType, objectType)) {
            dtfd.metadataChange(objectName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
        // The event source is expected to be a TableMetaData; anything else throws
        // ClassCastException.
        TableMetaData tMeta = (TableMetaData)e.getEventSource();

        String tableName = tMeta.getTableName().getOriginalName();
        dtfd.metadataChange(tableName);
    }

    /**
     * Numeric trail types are written unquoted. ASCII types count as numeric only for the float
     * and fixed-precision subtypes. Every other type, including ones not listed here, is treated
     * as a string and quoted when quoting is enabled.
     */
    private void writeColumnValue(StringBuilder sb, ColumnMetaData cMeta, String colValue) {
        boolean isNonStringType = false;

        switch(cMeta.getDataType().getGGDataType()) {
            case GG_ASCII_F:
            case GG_ASCII_V:
                if( cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT || cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC) {
                    isNonStringType = true;
                }
                break;
            case GG_DOUBLE_F:
            case GG_DOUBLE_V:
            case GG_16BIT_S:
            case GG_16BIT_U:
            case GG_32BIT_S:
            case GG_32BIT_U:
            case GG_64BIT_S:
            case GG_64BIT_U:
            case GG_REAL:
            case GG_DOUBLE:
            case GG_IEEE_REAL:
            case GG_IEEE_DOUBLE:
            case GG_DEC_U:
            case GG_DEC_LSS:
            case GG_DEC_LSE:
            case GG_DEC_TSS:
            case GG_DEC_TSE:
            case GG_DEC_PACKED:
                isNonStringType = true;
                break;
        }

        if (isNonStringType) {
            // Number type
            writeNonString(sb, colValue, false);
        } else {
            // String type
            writeString(sb, colValue, false);
        }
    }

    /**
     * The quote character is added on both sides only when wrapping is enabled. The value is
     * appended as given, so callers must escape it first if needed.
     */
    private void writeString(StringBuilder sb, String str, boolean includeFieldDelimiter) {
        wrapStringsInQuotes(sb);
        sb.append(str);
        wrapStringsInQuotes(sb);

        if (includeFieldDelimiter) {
            sb.append(props.getFieldDelimiter());
        }
    }

    /**
     * Non-string values, as well as the null and missing texts, are never quoted.
     */
    private void writeNonString(StringBuilder sb, String str, boolean includeFieldDelimiter) {
        sb.append(str);

        if (includeFieldDelimiter) {
            sb.append(props.getFieldDelimiter());
        }
    }

    private void wrapStringsInQuotes(StringBuilder sb) {
        if (props.isWrapStringsInQuotes()) {
            sb.append(props.getQuoteCharacter());
        }
    }
}
