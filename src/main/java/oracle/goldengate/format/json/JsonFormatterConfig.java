/*
 * Holds the JSON formatter's settings as a plain bean: each option is a private field with a
 * default, a setter and a getter, and nothing is checked against other options. JsonOpFormatter
 * reads it while writing each operation and while logging its configuration summary. The three
 * name setters and the delimiter setters pass their text through NgUtil.unwrapCData before storing
 * it. setEncoding turns its name into a Charset, which stays null until it is called.
 */
package oracle.goldengate.format.json;

import java.nio.charset.Charset;

import oracle.goldengate.datasource.format.NgUtil;

public class JsonFormatterConfig {
  
  private boolean prettyPrint = false;
  /**
   * Null by default; JsonOpFormatter's summary treats both null and an empty string as no
   * delimiter after each JSON.
   */
  private String jsonDelimiter = null;
  private boolean generateSchemas = true;
  /**
   * Relative path, so it resolves against the process working directory.
   */
  private String  schemaDirectory = "./dirdef";
  /**
   * Stays null until setEncoding runs; JsonOpFormatter.init sets UTF-8 when it is still null.
   */
  private Charset charset = null;
  private boolean treatAllColumnsAsStrings = false;
  private boolean useIso8601Format = true;
  private boolean versionJsonSchemas = false;
  private boolean includeTableName = true;
  private boolean includeOpType = true;
  private boolean includeOpTimestamp = true;
  private boolean includeCurrentTimestamp = true;
  private boolean includePosition = true;
  private boolean includePrimaryKeys = false;
  private boolean flatten = false;
  /**
   * Joined between the object name and the column name when flatten is on, so with the defaults an
   * after column ID becomes the key "after.ID".
   */
  private String flattenDelimiter = ".";
  /**
   * Used as the key of the nested before object, or as the key prefix when flatten is on.
   */
  private String beforeObjectName = "before";
  private String afterObjectName = "after";
  private boolean omitNullValues = false;
  /**
   * Only meaningful with omitNullValues; the summary reports it only when omitNullValues is true.
   */
  private boolean omitNullValuesSpecialUpdateHandling = false;

  
  public void setPrettyPrint(boolean pp) {
    this.prettyPrint = pp;
  }
  
  public boolean getPrettyPrint() {
    return this.prettyPrint;
  }
  
  /**
   * Because the raw value goes through NgUtil.unwrapCData, getJsonDelimiter can return different
   * text than was passed in.
   */
  public void setJsonDelimiter(String delim) {
    this.jsonDelimiter = NgUtil.unwrapCData(delim);
  }
  
  public String getJsonDelimiter() {
    return this.jsonDelimiter;
  }
  
  public void setGenerateSchema(boolean gs) {
    this.generateSchemas = gs;
  }
  
  public boolean getGenerateSchema() {
    return this.generateSchemas;
  }
  
  public void setSchemaDirectory(String sd) {
    this.schemaDirectory = sd;
  }
  
  public String getSchemaDirectory() {
    return this.schemaDirectory;
  }
  
  /**
   * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for a bad
   * name and IllegalArgumentException for null, so a bad encoding fails here at configuration time
   * and the old charset is kept.
   */
  public void setEncoding(String enc) {
    this.charset = Charset.forName(enc);
  }
  
  public Charset getCharset() {
    return this.charset;
  }
  
  public void setTreatAllColumnsAsStrings(boolean tacas) {
    this.treatAllColumnsAsStrings = tacas;
  }
  
  public boolean getTreatAllColumnsAsStrings() {
    return this.treatAllColumnsAsStrings;
  }
  
  public void setIso8601Format(boolean iso8601) {
    this.useIso8601Format = iso8601;
  }
  
  public boolean getIso8601Format() {
    return this.useIso8601Format;
  }
  
  public void setVersionSchemas(boolean versionSchemas) {
    this.versionJsonSchemas = versionSchemas;
  }
  
  public boolean getVersionSchemas() {
    return this.versionJsonSchemas;
  }
  
  public void setIncludeTableName(boolean include) {
    this.includeTableName = include;
  }
  
  public boolean getIncludeTableName() {
    return this.includeTableName;
  }
  
  public void setIncludeOpType(boolean include) {
    this.includeOpType = include;
  }
  
  public boolean getIncludeOpType() {
    return this.includeOpType;
  }
  
  public void setIncludeOpTimestamp(boolean include) {
    this.includeOpTimestamp = include;
  }
  
  public boolean getIncludeOpTimestamp() {
    return this.includeOpTimestamp;
  }
  
  public void setIncludeCurrentTimestamp(boolean include) {
    this.includeCurrentTimestamp = include;
  }
  
  public boolean getIncludeCurrentTimestamp() {
    return this.includeCurrentTimestamp;
  }
  
  public void setIncludePosition(boolean include) {
    this.includePosition = include;
  }
  
  public boolean getIncludePosition() {
    return this.includePosition;
  }
  
  public void setIncludePrimaryKeys(boolean includePKs) {
    this.includePrimaryKeys = includePKs;
  }
  
  public boolean getIncludePrimaryKeys() {
    return this.includePrimaryKeys;
  }

  public void setOmitNullValues(boolean omitNulls) {
    this.omitNullValues = omitNulls;
  }
  
  public boolean getOmitNullValues() {
    return this.omitNullValues;
  }
  
  public void setOmitNullValuesSpecialUpdateHandling(boolean b) {
    this.omitNullValuesSpecialUpdateHandling = b;
  }
  
  public boolean getOmitNullValuesSpecialUpdateHandling() {
    return this.omitNullValuesSpecialUpdateHandling;
  }
  
  public void setFlatten(boolean flatten) {
    this.flatten = flatten;
  }
  
  public boolean getFlatten() {
    return this.flatten;
  }
  
  /**
   * An empty delimiter here would make flattened keys plain concatenations such as "afterID".
   */
  public void setFlattenDelimiter(String delim) {
    this.flattenDelimiter = NgUtil.unwrapCData(delim);
  }
  
  public String getFlattenDelimiter() {
    return this.flattenDelimiter;
  }
  
  public void setBeforeObjectName(String before) {
    this.beforeObjectName = NgUtil.unwrapCData(before);
  }
  
  public String getBeforeObjectName() {
    return this.beforeObjectName;
  }
  
  public void setAfterObjectName(String after) {
    this.afterObjectName = NgUtil.unwrapCData(after);
  }
  
  public String getAfterObjectName() {
    return this.afterObjectName;
  }

}
