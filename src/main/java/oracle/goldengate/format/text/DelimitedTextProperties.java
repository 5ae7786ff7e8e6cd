/*
 * Holds the settings a delimited-text formatter reads: delimiters, which metadata columns appear,
 * how null and missing values print, and how values are quoted and escaped. It is a plain mutable
 * bean. Every getter returns its field and every setter overwrites it. Only setFieldDelimiter
 * transforms its argument first. The field initializers supply the defaults until a setter runs,
 * and no setter validates, so null or empty arguments are stored as given.
 */
package oracle.goldengate.format.text;

import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.util.EscapeString;

public class DelimitedTextProperties
{
	private boolean includeOpType = true;
	/**
	 * Null by default; nothing here picks a fallback, so readers of getCharset must handle null.
	 */
	private String  charset = null;
	/**
	 * The default delimiter is the single control character written as the octal escape \001, not
	 * a printable character.
	 */
	private String  fieldDelimiter = "\001";
	/**
	 * Taken from the running JVM, so the default differs by platform (for example \r\n on Windows,
	 * \n on Unix) unless set explicitly.
	 */
	private String  lineDelimiter = System.lineSeparator();
	private boolean includeTableName = true;
	private boolean includeColumnNames = false;
	private boolean includeMetaColumnNames = false;
	private String  keyValueDelimiter = "=";
	private String  keyValuePairDelimiter = ",";
	private boolean includeOpTimestamp = true;
	private boolean includeCurrentTimestamp = true;
	/**
	 * Package-private, unlike the other fields, so code in this package can read or assign it
	 * directly without going through setPkHandling.
	 */
	PkHandling pkHandling = PkHandling.PK_ABEND;
	/**
	 * Stays null until setDtfd is called; nothing here builds a default.
	 */
	private DelimitedTextFieldDescription dtfd;
	/**
	 * The default is the literal four-character text NULL, not a Java null.
	 */
	private String nullOutputValue = "NULL";
	private String missingOutputValue = "";
	private boolean includePosition = true;
	private boolean useIso8601Format = true;
	private boolean disableEscaping = false;
	private boolean includeGroupCols = false;
	/**
	 * Null until setEscapeString is called; no default escaper is created here, independent of
	 * disableEscaping.
	 */
	private EscapeString escapeString = null;
	private boolean wrapStringsInQuotes = false;
	/**
	 * Held as a String, so a value longer than one character is stored unchanged.
	 */
	private String quoteCharacter = "\"";
	private boolean writeMetaColumnsBeforeColumnValues = true;

	public boolean isIncludeOpType()
	{
		return includeOpType;
	}

	public void setIncludeOpType(boolean includeOpType)
	{
		this.includeOpType = includeOpType;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getFieldDelimiter()
	{
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter)
	{
		// Stores the result of NgUtil.unwrapCData rather than the raw argument, so
		// getFieldDelimiter may return a different string than the one passed in.
		this.fieldDelimiter = NgUtil.unwrapCData(fieldDelimiter);
	}

	public String getLineDelimiter()
	{
		return lineDelimiter;
	}

	public void setLineDelimiter(String lineDelimiter)
	{
		this.lineDelimiter = lineDelimiter;
	}

	public boolean isIncludeTableName()
	{
		return includeTableName;
	}

	public void setIncludeTableName(boolean includeTableName)
	{
		this.includeTableName = includeTableName;
	}

	public boolean isIncludeColumnNames()
	{
		return includeColumnNames;
	}

	public void setIncludeColumnNames(boolean includeColumnNames)
	{
		this.includeColumnNames = includeColumnNames;
	}

	public boolean isIncludeMetaColumnNames()
	{
		return includeMetaColumnNames;
	}

	public void setIncludeMetaColumnNames(boolean includeMetaColumnNames)
	{
		this.includeMetaColumnNames = includeMetaColumnNames;
	}

	public String getKeyValueDelimiter()
	{
		return keyValueDelimiter;
	}

	public void setKeyValueDelimiter(String keyValueDelimiter)
	{
		this.keyValueDelimiter = keyValueDelimiter;
	}

	public String getKeyValuePairDelimiter()
	{
		return keyValuePairDelimiter;
	}

	public void setKeyValuePairDelimiter(String keyValuePairDelimiter)
	{
		this.keyValuePairDelimiter = keyValuePairDelimiter;
	}

	public boolean isIncludeOpTimestamp()
	{
		return includeOpTimestamp;
	}

	public void setIncludeOpTimestamp(boolean includeOpTimestamp)
	{
		this.includeOpTimestamp = includeOpTimestamp;
	}

	public boolean isIncludeCurrentTimestamp()
	{
		return includeCurrentTimestamp;
	}

	public void setIncludeCurrentTimestamp(boolean includeCurrentTimestamp)
	{
		this.includeCurrentTimestamp = includeCurrentTimestamp;
	}

	public PkHandling getPkHandling()
	{
		return pkHandling;
	}

	public void setPkHandling(PkHandling pkHandling)
	{
		this.pkHandling = pkHandling;
	}

	public DelimitedTextFieldDescription getDtfd()
	{
		return dtfd;
	}

	public void setDtfd(DelimitedTextFieldDescription dtfd)
	{
		this.dtfd = dtfd;
	}

	public String getNullOutputValue()
	{
		return nullOutputValue;
	}

	public void setNullOutputValue(String nullOutputValue)
	{
		this.nullOutputValue = nullOutputValue;
	}

	public String getMissingOutputValue()
	{
		return missingOutputValue;
	}

	public void setMissingOutputValue(String missingOutputValue)
	{
		this.missingOutputValue = missingOutputValue;
	}

	public boolean isIncludePosition()
	{
		return includePosition;
	}

	public void setIncludePosition(boolean includePosition)
	{
		this.includePosition = includePosition;
	}

	public boolean isUseIso8601Format()
	{
		return useIso8601Format;
	}

	public void setUseIso8601Format(boolean useIso8601Format)
	{
		this.useIso8601Format = useIso8601Format;
	}

	public boolean isDisableEscaping()
	{
		return disableEscaping;
	}

	public void setDisableEscaping(boolean disableEscaping)
	{
		this.disableEscaping = disableEscaping;
	}

	public boolean isIncludeGroupCols()
	{
		return includeGroupCols;
	}

	public void setIncludeGroupCols(boolean includeGroupCols)
	{
		this.includeGroupCols = includeGroupCols;
	}

	public EscapeString getEscapeString()
	{
		return escapeString;
	}

	public void setEscapeString(EscapeString escapeString)
	{
		this.escapeString = escapeString;
	}

	public boolean isWrapStringsInQuotes()
	{
		return wrapStringsInQuotes;
	}

	public void setWrapStringsInQuotes(boolean wrapStringsInQuotes)
	{
		this.wrapStringsInQuotes = wrapStringsInQuotes;
	}

	public String getQuoteCharacter()
	{
		return quoteCharacter;
	}

	public void setQuoteCharacter(String quoteCharacter)
	{
		this.quoteCharacter = quoteCharacter;
	}

	/**
	 * Defaults to true; it is an independent flag with no link to the include flags above.
	 */
	public boolean isWriteMetaColumnsBeforeColumnValues() {
		return writeMetaColumnsBeforeColumnValues;
	}

	public void setWriteMetaColumnsBeforeColumnValues(boolean writeMetaColumnsBeforeColumnValues) {
		this.writeMetaColumnsBeforeColumnValues = writeMetaColumnsBeforeColumnValues;
	}
}
