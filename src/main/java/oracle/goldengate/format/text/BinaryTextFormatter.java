package oracle.goldengate.format.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.generic.AbstractNgFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary Text Formatter
 *
 * <p>This formatter adds a fixed length prefix to each record that indicates
 * the length of the record.  Each field also has a length prefix so the value can be bypassed
 * without parsing.  The lengths can be written either as fixed size binary values or as
 * zero padded strings.
 * The following configuration parameters are supported by this formatter:
 * <ul>
 *   <li>BinaryLengthMode - false by default; when true, lengths are written as binary
 *   values instead of strings.
 *   </li>
 *   <li>RecordLength - The width of the record length prefix.</li>
 *   <li>FieldLength - The width of each field length prefix.</li>
 *   <li>Encoding - The encoding to use when producing values.  If not
 *      specified the value of
 *   <pre>&lt;file.encoding&gt;</pre>
 *    is assumed.<br>
 * </ul>
 */

public class BinaryTextFormatter extends AbstractNgFormatter {
    private static final Logger logger = LoggerFactory.getLogger(BinaryTextFormatter.class);

    // Set to true if using 4 or 8 byte binary lengths instead of string lengths
    private boolean binaryLengthMode = false;

    // Length used to output length information.
    private int recordLength = 4;
    /**
     * In text mode these widths are digit counts, so the defaults of 4 and 2 cap a record at 9999
     * and a field at 99. In binary mode they are byte counts, so a width of 2 allows fields up to
     * 65535 bytes.
     */
    private int fieldLength = 2;

    // When true, meta column values are written without the present marker.
    private boolean legacyFormat = false;

    /**
     * Field used to encode and decode strings as byte data.
     */
    private Charset charset = Charset.forName(System.getProperty("file.encoding"));

    /**
     * This set holds information on which schemas we have generated the schema for.
     */
    private Set<String> generatedSchemas;

    /**
     * Package-private, and PK_ABEND until setPkHandling or setPkUpdateHandling changes it.
     */
    PkHandling pkHandling = PkHandling.PK_ABEND;

    private String nullOutputValue = "N";
    private String missingOutputValue = "M";
    private String presentOutputValue = "P";

    /**
     * These stay null until a marker setter, setEncoding or init encodes them. init fills
     * whichever are still null.
     */
    private byte[] presentVal = null, nullVal = null, missingVal = null;

    /**
     * Set the field length.
     * @param fieldLength in bytes
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    /**
     * Set the record length
     * @param recordLength in bytes
     */
    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    /**
     * Set the binary length mode for this formatter.
     * @param isBinaryMode true for fix binary format
     */
    public void setBinaryLengthMode(boolean isBinaryMode) {
        this.binaryLengthMode = isBinaryMode;
    }

    public boolean isBinaryLengthMode() {
        return this.binaryLengthMode;
    }

    public void setLegacyFormat(boolean legacyFormat) {
        this.legacyFormat = legacyFormat;
    }

    public boolean isLegacyFormat() {
        return this.legacyFormat;
    }

    /**
     * The character encoding used by the binary formatter.  The null, missing
     * and present markers are re-encoded with it.
     * @param enc The valid character set encoding for a file.  If invalid
     *            this call will fail.
     */
    public void setEncoding(String enc) {
        // Throws if enc is not a supported charset name. Re-encoding all three markers keeps them
        // in step with the charset whether this runs before or after the marker setters.
        charset = Charset.forName(enc);
        nullVal = nullOutputValue.getBytes(charset);
        missingVal = missingOutputValue.getBytes(charset);
        presentVal = presentOutputValue.getBytes(charset);
    }

    // Same as setPkHandling
    public void setPkUpdateHandling(String handling) {
        setPkHandling(handling);
    }

    /**
     * This property indicates how the formatter should process a
     * primary key change on update.  If the value to this
     * is PK_UPDATE then the operation is output as a normal update.<br>
     *
     * If the value to this property is PK_ABEND then the
     * formatter will ABEND.<br>
     *
     * If the value to this property is PK_DELETE_INSERT
     * then the record is process as a DELETE followed
     * by an INSERT.<br>
     *
     * The default value for this property is PK_ABEND.
     *
     * @param handling  The valid values are PK_ABEND, PK_UPDATE,
     *                  and PK_DELETE_INSERT.  Anything else will default to PK_ABEND.
     */
    public void setPkHandling( String handling) {
        // An unrecognized value logs a warning and falls back to PK_ABEND instead of failing
        // configuration.
        if (PkHandling.PK_ABEND.compareAction(handling)) {
            this.pkHandling = PkHandling.PK_ABEND;
        } else if (PkHandling.PK_UPDATE.compareAction(handling)) {
            this.pkHandling = PkHandling.PK_UPDATE;
        } else if (PkHandling.PK_DELETE_INSERT.compareAction(handling)) {
            this.pkHandling = PkHandling.PK_DELETE_INSERT;
        } else {
            logger.warn("The value in the Binary Text Formatter of [" + handling
                    + "] for primary key handling is not valid.  "
                    + "The default behavior is to ABEND");
            this.pkHandling = PkHandling.PK_ABEND;
        }
    }

    public void setNullValue(String nullValue) {
        // Encoded with the current charset. A later setEncoding re-encodes it.
        this.nullOutputValue = NgUtil.unwrapCData(nullValue);
        this.nullVal = nullOutputValue.getBytes(charset);
    }

    public void setMissingValue(String missingValue) {
        this.missingOutputValue = NgUtil.unwrapCData(missingValue);
        this.missingVal = missingOutputValue.getBytes(charset);
    }

    public void setPresentValue(String presentValue) {
        this.presentOutputValue = NgUtil.unwrapCData(presentValue);
        this.presentVal = presentOutputValue.getBytes(charset);
    }

    /**
     * <p>Initialization callback for plugins.</p>
     *
     * <p>This implementation will add the Java Bean configuration properties
     * to the configuration summary if INFO logging is enable.</p>
     *
     * <p>Marker values not yet converted to bytes are converted here and stored.
     * This should avoid doing the conversion on every value.</p>
     *
     * @param conf The configuration subsystem for this Data Source.
     * @param meta The metadata subsystem for this Data Source.
     */
    public void init(DsConfiguration conf, DsMetaData meta) {

        super.init(conf, meta);

        if (isBinaryLengthMode()) {
            // These checks only log, and init continues. binaryLength still throws when a length
            // does not fit a width below 4.
            if (this.recordLength != 4 && this.recordLength != 8) {
                logger.error("Binary Writer is in binary record mode and length can only be 4 or 8");
            }

            if (this.fieldLength != 2 && this.fieldLength != 4) {
                logger.error("Binary Writer is in binary field mode and length can only be 2 or 4");
            }

            if (this.recordLength < this.fieldLength) {
                logger.error("In binary mode record length must be >= field length");
            }
        }

        // Markers not already set by a setter or by setEncoding are encoded here with the charset
        // in effect at init.
        if (this.nullVal == null) {
            this.nullVal = nullOutputValue.getBytes(charset);
        }
        if (this.missingVal == null) {
            this.missingVal = missingOutputValue.getBytes(charset);
        }
        if (this.presentVal == null) {
            this.presentVal = presentOutputValue.getBytes(charset);
        }
        // formatOp and metadataChange both use this set, so init has to run before either. Each
        // init starts the set empty.
        this.generatedSchemas = new HashSet<String>();

        // Print out the configuration summary if it is enabled.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin Binary Text Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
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
            sb.append(System.lineSeparator());

            if (charset == null) {
                sb.append(" Character data will be displayed using default file encoding character set.");
            } else {
                sb.append("  Character data will be displayed using the [");
                sb.append(charset.name());
                sb.append("] character set.");
            }
            sb.append(System.lineSeparator());
            sb.append("  Null values in the source will be represented in the output as [");
            sb.append(this.nullOutputValue);
            sb.append("].");
            sb.append(System.lineSeparator());
            sb.append("  Missing values in the source will be represented in the output as [");
            sb.append(this.missingOutputValue);
            sb.append("].");
            sb.append(System.lineSeparator());
            if (this.pkHandling == PkHandling.PK_ABEND) {
              sb.append("  In the event of a primary key update, the Length Delimited Formatter will ABEND.");
            } else if (this.pkHandling == PkHandling.PK_UPDATE) {
              sb.append("  In the event of a primary key update, the Length Delimited Formatter will process it as a normal update.");
            } else if (this.pkHandling == PkHandling.PK_DELETE_INSERT) {
              sb.append("  In the event of a primary key update, the Length Delimited Formatter will process it as a delete and an insert.");
            }
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("**** End Binary Text Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            logger.info(sb.toString());
        }
    }

    /**
     * This method handles the formatting of operations in the form of binary.
     *
     * @param dsTransaction The operations source transaction
     * @param dsOperation The source operation
     * @param tableMetaData The associated metadata
     * @param formattedOp The output data destination object
     * @throws Exception if the operation fails.
     */
    public void formatOp(DsTransaction dsTransaction,
                         DsOperation dsOperation,
                         TableMetaData tableMetaData,
                         NgFormattedData formattedOp) throws Exception {

        try {
            // Keyed by the table's original name, which is also the name metaDataChanged removes.
            generatedSchemas.add(tableMetaData.getTableName().getOriginalName());
            // formattedOp has to be the NgBAOSFormattedData made by createNgFormattedData. Any
            // other type fails this cast, and the failure is logged and rethrown.
            NgBAOSFormattedData baoFormattedData = (NgBAOSFormattedData) formattedOp;
            // Stream 0 receives the main record.
            ByteArrayOutputStream baos = baoFormattedData.getByteArrayOutputStream(0);
            binaryFormatter(dsTransaction, dsOperation, tableMetaData, baos, baoFormattedData);
        } catch (Exception ex) {
            logger.error("The Binary Text Formatter formatOp operation failed.", ex);
            // Rethrown after logging so the caller still sees the failure.
            throw ex;
        }
    }

    /*
     * Format the operation and write it prefixed with its record length.
     */
    private void binaryFormatter(DsTransaction dsTransaction,
                                 DsOperation dsOperation,
                                 TableMetaData tableMetaData,
                                 ByteArrayOutputStream output,
                                 NgBAOSFormattedData baoFormattedData) throws IOException {
        // The body is built in its own buffer so its full length is known before the prefix is
        // written to output.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (dsOperation.getOperationType().isInsert()) {
            formatAfterValuesOp(dsOperation.getOperationType(),
                    dsTransaction,
                    dsOperation,
                    tableMetaData,
                    baos);
        } else if (dsOperation.getOperationType().isDelete()) {
            formatBeforeValuesOp(dsOperation.getOperationType(),
                    dsTransaction,
                    dsOperation,
                    tableMetaData,
                    baos);
        } else if (dsOperation.getOperationType().isPkUpdate()) {
            // This branch is tested before isUpdate, so an operation reporting a primary key
            // change always goes through pkHandling rather than the plain update path.
            if (this.pkHandling == PkHandling.PK_ABEND) {
                logger.error("The Binary Text Formatter encountered a update including a"
                        + " primary key.  The behavior is configured to ABEND in this "
                        + "scenario.");
                // Thrown before writeRecord is reached, so nothing is written for this operation.
                throw new RuntimeException("The Binary Text Formatter encountered a update "
                        + "including a primary key.  The behavior is configured to ABEND in "
                        + "this scenario.");
            } else if (this.pkHandling == PkHandling.PK_UPDATE) {
                formatAfterValuesOp(DsOperation.OpType.DO_UPDATE,
                        dsTransaction,
                        dsOperation,
                        tableMetaData,
                        baos);
            } else if (this.pkHandling == PkHandling.PK_DELETE_INSERT) {
                // The delete record goes through baos to stream 0, while the insert is written
                // below as its own length prefixed record in stream 1.
                formatBeforeValuesOp(DsOperation.OpType.DO_DELETE,
                        dsTransaction,
                        dsOperation,
                        tableMetaData,
                        baos);
                ByteArrayOutputStream insertBaos = new ByteArrayOutputStream();
                formatAfterValuesOp(DsOperation.OpType.DO_INSERT,
                        dsTransaction,
                        dsOperation,
                        tableMetaData,
                        insertBaos);
                writeRecord(baoFormattedData.getByteArrayOutputStream(1), insertBaos.toByteArray());
            }
        } else if (dsOperation.getOperationType().isUpdate()) {
            formatAfterValuesOp(dsOperation.getOperationType(),
                    dsTransaction,
                    dsOperation,
                    tableMetaData,
                    baos);
        } else if (dsOperation.getOperationType().isTruncate()) {
            // Truncate carries only meta columns. With meta columns disabled its record is just a
            // zero length prefix.
            formatEmptyValuesOp(dsOperation.getOperationType(),
                    dsTransaction,
                    dsOperation,
                    tableMetaData,
                    baos);
        } else {
            // The empty body is still written below, so an unknown operation yields a record whose
            // prefix is zero.
            logger.warn("Binary Text Formatter encounted an unknown operation ["
                    + dsOperation.getOperationType() + "].");
        }

        writeRecord(output, baos.toByteArray());
    }

    /*
     * Write the record prefixed with its record length.
     */
    private void writeRecord(ByteArrayOutputStream output, byte[] data) throws IOException {
        // The prefix counts only the body, not itself. A 30 byte body in text mode with width 4 is
        // written as "0030" followed by the 30 bytes.
        output.write(lengthPrefix(data.length, recordLength));
        output.write(data);
    }

    /**
     * For formatting transactions data, in this case is does nothing.
     *
     * @param dsTransaction The operations source transaction
     * @param dsMetaData The associated metadata
     * @param formattedTx The output data destination object
     */
    public void beginTx(DsTransaction dsTransaction,
                        DsMetaData dsMetaData,
                        NgFormattedData formattedTx) {
        // Actually do nothing.
    }

    /**
     * For formatting transactions data, in this case is does nothing.
     *
     * @param dsTransaction The operations source transaction
     * @param dsMetaData The associated metadata
     * @param formattedTx The output data destination object
     */
    public void endTx(DsTransaction dsTransaction,
                      DsMetaData dsMetaData,
                      NgFormattedData formattedTx) {
        // Actually do nothing.
    }

    /**
     * Create the new <code>FormattedData</code> NgBAOSFormattedData object which contains
     * and manages a number of <code>ByteArrayOutputStream</code> objects.
     *
     * @return An NgBAOSFormattedData object is instantiated and returned.
     */
    public NgFormattedData createNgFormattedData() {
        // Given the same charset that this formatter encodes values with.
        NgBAOSFormattedData fd = new NgBAOSFormattedData(true);
        fd.setCharset(this.charset);
        return fd;
    }

    /**
     * Called when DDL changes the data structures. The use
     * of this in the context of this method is to simply remove the
     * object from the list of generated schemas.
     *
     * @param type The operation type being performed on the object. Refer to the
     *             OpType class for specific values
     * @param objectType The type of object the DDL is acting on. Refer to the
     *             ObjectType class for specific values
     * @param objectName The fully qualified name of the object that the DDL is acting on
     * @param ddl The full text of the DDL query.
     * @throws Exception
     */
    public void ddlOperation(DsOperation.OpType type,
                             ObjectType objectType,
                             String objectName,
                             String ddl) throws Exception {

        // Only DDL that changes a table's structure clears its entry. Other DDL leaves the set
        // unchanged.
        if (NgUtil.ddlOperationRequiresSchemaChange(type, objectType)) {
            // clean up our internal structures
            metadataChange(objectName);
        }
    }

    /**
     * Removes the table from the generated schema cache.
     * @param e The metadata change event raised by the core.
     * @param meta The metadata subsystem.
     */
    public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
        // The event source is cast to TableMetaData, so an event with another kind of source fails
        // here.
        TableMetaData tableMetaData = (TableMetaData) e.getEventSource();
        String tableName = tableMetaData.getTableName().getOriginalName();
        metadataChange(tableName);
    }

    /*
     * The length as a binary value or as a zero padded string, as the length mode sets.
     */
    private byte[] lengthPrefix(int length, int width) {
        // Text mode writes the length as width zero padded digits, and binary mode as width raw
        // bytes.
        return isBinaryLengthMode() ? binaryLength(length, width) : padIntegers(length, width).getBytes(charset);
    }

    private byte[] binaryLength(int length, int byteLength) {
        // Widths of 4 or more hold any array length, so only narrower widths need the range check.
        // With width 2, 65535 passes and 65536 >>> 16 = 1 throws.
        if (byteLength < 4 && length >>> (8 * byteLength) != 0) {
            throw new RuntimeException("The Binary Text Formatter cannot write the length ["
                    + length + "] in a binary length of [" + byteLength + "] bytes.");
        }
        // Written most significant byte first: length 300 at width 2 gives 0x01 0x2C. At width 8
        // the leading bytes are zero, since an array length is never negative.
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < bytes.length; i++) {
            bytes[bytes.length - 1 - i] = (byte) (length & 0xFF);
            length = length >> 8;
        }
        return bytes;
    }

    private String padIntegers(int data, int length) {
        // The check counts decimal digits, so width 2 allows up to 99 and width 4 up to 9999. A
        // value of 100 at width 2 throws rather than being truncated.
        if (String.valueOf(data).length() > length) {
            throw new RuntimeException("The Binary Text Formatter cannot write the length ["
                    + data + "] in a text length of [" + length + "] characters.");
        }
        // Zero padded to the full width, e.g. 42 at width 4 gives "0042". lengthPrefix then
        // encodes these digits with charset, so the byte count of a text prefix follows that
        // charset.
        return String.format("%0" + length + "d", data);
    }

    private void formatBeforeValuesOp(DsOperation.OpType type,
                                      DsTransaction dsTransaction,
                                      DsOperation dsOperation,
                                      TableMetaData tableMetaData,
                                      ByteArrayOutputStream baos) throws IOException {
        formatOperationMetadata(type, dsOperation, tableMetaData, baos);
        formatBeforeValues(dsTransaction, dsOperation, tableMetaData, baos);
    }

    private void formatAfterValuesOp(DsOperation.OpType type,
                                     DsTransaction dsTransaction,
                                     DsOperation dsOperation,
                                     TableMetaData tableMetaData,
                                     ByteArrayOutputStream baos) throws IOException {
        formatOperationMetadata(type, dsOperation, tableMetaData, baos);
        formatAfterValues(dsTransaction, dsOperation, tableMetaData, baos);
    }

    private void formatEmptyValuesOp(DsOperation.OpType type,
                                     DsTransaction dsTransaction,
                                     DsOperation dsOperation,
                                     TableMetaData tableMetaData,
                                     ByteArrayOutputStream baos) throws IOException {
        formatOperationMetadata(type, dsOperation, tableMetaData, baos);
        formatEmptyValues(dsTransaction, dsOperation, tableMetaData, baos);
    }

    private void formatBeforeValues(DsTransaction dsTransaction,
                                    DsOperation dsOperation,
                                    TableMetaData tableMetaData,
                                    ByteArrayOutputStream baos) throws IOException {

        for (DsColumn col : dsOperation.getColumns()) {
            DsColumn beforeCol = col.getBefore();
            if (beforeCol != null) {
                if (beforeCol.isValueNull()) {
                    // A null column writes only the null marker and a missing column only the
                    // missing marker. Neither carries a length or value, so a reader has to tell
                    // the markers apart before it reads a length.
                    baos.write(nullVal);
                } else {
                    baos.write(presentVal);
                    // Binary values are written as they are. Only character values are encoded
                    // with charset.
                    byte[] val =
                            beforeCol.hasBinaryValue() ? beforeCol.getBinary() : beforeCol.getValue()
                                    .getBytes(charset);
                    byte[] length = lengthPrefix(val.length, fieldLength);
                    baos.write(length);
                    baos.write(val);
                }
            } else {
                baos.write(missingVal);
            }
        }
    }

    protected void formatOperationMetadata(DsOperation.OpType type,
                                           DsOperation dsOperation,
                                           TableMetaData tableMetaData,
                                           ByteArrayOutputStream baos) throws IOException {
        if (isMetaColumnsEnabled()) {
            List<MetaColumn> metaCols = getMetaColumns(dsOperation,
                    tableMetaData,
                    type);
            for (MetaColumn col : metaCols) {
                // Outside legacy format a null meta value writes only the null marker, with no
                // length.
                if (col.getValue() == null && !isLegacyFormat()) {
                    baos.write(nullVal);
                } else {
                    // The legacy format has no null marker, so a null value is written empty.
                    byte[] val = (col.getValue() == null ? "" : col.getValue().toString()).getBytes(charset);
                    // fieldLength bounds meta values too, so a meta value too long for the prefix
                    // throws here just as a column value does.
                    byte[] length = lengthPrefix(val.length, fieldLength);
                    if (!isLegacyFormat()) {
                        baos.write(presentVal);
                    }
                    baos.write(length);
                    baos.write(val);
                }
            }
        }
    }

    private void formatAfterValues(DsTransaction dsTransaction,
                                   DsOperation dsOperation,
                                   TableMetaData tableMetaData,
                                   ByteArrayOutputStream baos) throws IOException {
        for (DsColumn col : dsOperation.getColumns()) {
            // Falls back to the before image when a column has no after image. The missing marker
            // is written only when neither image exists.
            DsColumn colVal = (col.getAfter() != null) ? col.getAfter() : col.getBefore();
            if (colVal != null) {
                if (colVal.isValueNull()) {
                    baos.write(nullVal);
                } else {
                    baos.write(presentVal);
                    byte[] val =
                            colVal.hasBinaryValue() ? colVal.getBinary() : colVal.getValue()
                                    .getBytes(charset);
                    byte[] length = lengthPrefix(val.length, fieldLength);
                    baos.write(length);
                    baos.write(val);
                }
            } else {
                baos.write(missingVal);
            }
        }
    }

    private void formatEmptyValues(DsTransaction dsTransaction,
                                   DsOperation dsOperation,
                                   TableMetaData tableMetaData,
                                   ByteArrayOutputStream baos) throws IOException {
        //there is only op meta here
    }


    public void metadataChange(String name) {
        // A name not in the set is ignored, so the log line appears only for tables formatted
        // since init or since their last change.
        if (generatedSchemas.contains(name)) {
            logger.info("Removing the description for table [" + name
                    + "] from the listing of generated descriptions because of a metadata change event.");
            generatedSchemas.remove(name);
        }
    }

}
