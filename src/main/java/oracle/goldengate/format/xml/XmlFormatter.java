package oracle.goldengate.format.xml;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.format.NgStringBuilderFormattedData;
import oracle.goldengate.datasource.format.NgUniqueTimestamp;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.generic.AbstractNgFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XmlFormatter converts operations into an XML representation, one &lt;operation&gt; element per operation,
 * with a &lt;col&gt; child element for each column holding its before and after image values.
 */
public class XmlFormatter extends AbstractNgFormatter {
    private static final Logger logger = LoggerFactory.getLogger(XmlFormatter.class);

    private Charset charset;

    /**
     * Token tags are built once with the platform line separator, so the output layout follows the
     * host's line endings.
     */
    private final String allTokenStartTag;
    private final String allTokenEndTag;
    private final String tokenStartTag;
    private final String tokenEndTag;
    private final String tokenNameStart;
    private final String tokenNameEnd;
    private final String tokenValueStart;
    private final String tokenValueEnd;

    protected static final String cdataStart = "<![CDATA[";
    protected static final String cdataEnd = "]]>";

    private static final String xmlPrologStart = "<?xml version='1.0' encoding='";
    private static final String xmlPrologEnd = "'?>" + System.lineSeparator();

    //If this property's value is set false the formatter will exclude all
    //columns that have neither a before nor an after image.  if null or set to true
    //they will be indicated with the inclusion of <missing> element
    private Boolean includeMissing = null;
    //If this property's value is set false the formatter will exclude all
    //before-image values that are missing.  if null or set to true
    //they will be indicated with a missing='true' attribute.  This property
    //takes precedence over includeMissing for all before values of the operation.
    private Boolean includeMissingBefore = null;
    //If this property's value is set false the formatter will exclude all
    //after-image values that are missing.  if null or set to true
    //they will be indicated with a missing='true' attribute.  This property
    //takes precedence over includeMissing for all after values of the operation.
    private Boolean includeMissingAfter = null;
    //If this property is set to true an XML prolog will be generated in the output of all operations result.
    private boolean includeXmlProlog = false;
    //Determines how the current timestamp is represented within the current_ts attribute
    protected boolean useIso8601Format = true;

    public XmlFormatter() {
        allTokenStartTag = " <tokens>" + System.lineSeparator();
        allTokenEndTag = " </tokens>" + System.lineSeparator();
        tokenStartTag = "   <token>" + System.lineSeparator();
        tokenEndTag = "   </token>" + System.lineSeparator();
        tokenNameStart = "     <Name>";
        tokenNameEnd = "</Name>" + System.lineSeparator();
        tokenValueStart = "     <Value>";
        tokenValueEnd = "</Value>" + System.lineSeparator();
    }

    /**
     * Charset.forName rejects unknown or illegal names with an exception, so a bad encoding fails
     * when it is set rather than during formatting.
     */
    public void setEncoding(String encoding) {
        this.charset = Charset.forName(encoding);
    }

    /**
     * Only "true", in any case, enables the prolog; any other value, including null, disables it.
     */
    public void setIncludeProlog(String includeProlog) {
        this.includeXmlProlog = Boolean.parseBoolean(includeProlog);
    }

    public void setIso8601Format(boolean iso8601) {
        this.useIso8601Format = iso8601;
    }

    /**
     * Creates the container that holds the data of a single formatted result.
     *
     * @return An instance of NgFormattedData to hold data specific to a single formatter
     */
    @Override
    public NgFormattedData createNgFormattedData() {
        // The charset comes from setEncoding or init's UTF-8 default, so this should be called
        // after init.
        NgStringBuilderFormattedData formattedData = new NgStringBuilderFormattedData(charset);
        formattedData.setSchemaSuffix("xsd");
        return formattedData;
    }

    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        // The superclass is initialized first so meta-column and operation-key settings exist
        // before formatting.
        super.init(conf, meta);
        if (this.charset == null) {
            this.charset = Charset.forName("UTF-8");
        }

        // Do fallback for the legacy includeMissing if the individual before/after properties are not set
        if (this.includeMissing == null) {
            // includeMissing defaults to true. Unset per-image flags inherit it: with only
            // setMissing(false), missing before and after images are both omitted.
            this.includeMissing = true;
        }
        if (this.includeMissingBefore == null) {
            this.includeMissingBefore = this.includeMissing;
        }
        if (this.includeMissingAfter== null) {
            this.includeMissingAfter = this.includeMissing;
        }

        // These asserts run only when assertions are enabled; they record that init leaves no flag
        // null.
        assert this.includeMissing != null: "includeMissing";
        assert this.includeMissingBefore != null: "includeMissingBefore";
        assert this.includeMissingAfter!= null: "includeMissingAfter";

        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin XML Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            sb.append("  Created XML documents will be encoded using the [");
            sb.append(this.charset.name());
            sb.append("] character set.");
            sb.append(System.lineSeparator());
            if (this.includeXmlProlog) {
                sb.append("  Created XML documents will contain an XML prolog.");
            } else {
                sb.append("  Created XML documents will not contain an XML prolog.");
            }
            sb.append(System.lineSeparator());
            if (this.useIso8601Format) {
                sb.append("  The current timestamp will be in ISO-8601 format.");
            } else {
                sb.append("  The current timestamp will not be in ISO-8601 format.");
            }
            sb.append(System.lineSeparator());
            sb.append("**** End XML Formatter - Configuration Summary ****");
            logger.info(sb.toString());
        }
    }

    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {

    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception {

        // Get a reference to the output Ng data
        NgStringBuilderFormattedData fd = (NgStringBuilderFormattedData)output;

        StringBuilder sb = fd.getStringBuilder(0);


        // Optionally add the prolog to the output
        if (this.includeXmlProlog) {
            // The prolog is written for every operation, not once per output. Several operations
            // in one output each carry their own prolog.
            sb.append(xmlPrologStart);
            sb.append(charset.displayName());
            sb.append(xmlPrologEnd);
        }

        // With meta columns enabled, the configured meta columns replace the fixed attributes, and
        // tokens are not written.
        if (!isMetaColumnsEnabled()) {
            this.internalFormatOp(tx, op, tMeta, sb);
            if (op.getIncludeTokens()) {
                this.formatTokens(sb, op);
            }
        } else {
            List<MetaColumn> cols = this.getMetaColumns(op, tMeta, op.getOperationType());
            this.internalMetaColsFormatOp(tx, op, tMeta, cols, sb);
        }
        // Close the XML root element
        sb.append("</operation>");
        sb.append(System.lineSeparator());

    }

    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
        // NOOP for this formatter

    }


// ---------------- Private Methods ---------------------

    private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {

        // Start the operation node
        sb.append("<operation table='");
        sb
            .append(op.getTableName().getOriginalName())
            .append("' type='");

        // Add source operation type
        if (op.getOperationType().isInsert()) {
            // An operation type that is none of these four leaves the type attribute empty.
            sb.append(insertOpKey);
        } else if (op.getOperationType().isUpdate()) {
            sb.append(updateOpKey);
        } else if (op.getOperationType().isDelete()) {
            sb.append(deleteOpKey);
        } else if (op.getOperationType().isTruncate()) {
            sb.append(truncateOpKey);
        }
        sb
            // Add the source operation timestamp
            .append("' ts='").append(op.getTimestampAsString())

            // Add the current timestamp
            .append("' current_ts='")
            .append(NgUniqueTimestamp.generateUniqueTimestamp(this.useIso8601Format))

            // Add the trail position
            .append("' pos='").append(op.getPosition())

            // Add number of columns attribute
            .append("' numCols='");

        // A truncate has no column images, so numCols is written as 0 and no col elements follow.
        if (!op.getOperationType().isTruncate()) {
            sb.append(op.getColumns().size())
                .append("'>").append(System.lineSeparator());

            int cIndex = 0;
            for (DsColumn col : op.getColumns()) {
                // Column metadata is looked up by position, so the operation's columns must be in
                // the table metadata's index order.
                ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
                this.formatColumn(col, cMeta, sb);
            }
        } else {
            sb.append("0'>").append(System.lineSeparator());
        }

    }

    private void internalMetaColsFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, List<MetaColumn> cols, StringBuilder sb) {

        // Start the operation node
        sb.append("<operation");
        for (MetaColumn col : cols) {
            // Meta-column values are escaped for the single-quoted attribute. getValue must not
            // return null, or toString throws.
            sb.append(" ").append(col.getFieldName()).append("='").append(attributeSafe(col.getValue().toString())).append("'");
        }
        sb.append(">").append(System.lineSeparator());
        int cIndex = 0;
        for (DsColumn col : op.getColumns()) {
            ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
            this.formatColumn(col, cMeta, sb);
        }

    }

    /**
     * Makes a value safe to place inside a CDATA section by splitting any CDATA end marker it contains.
     */
    private static String cdataSafe(Object value) {
        // Splits every "]]>" across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which
        // a parser reads back as "a]]>b". A null value is written as "null".
        return String.valueOf(value).replace(cdataEnd, "]]]]><![CDATA[>");
    }

    /**
     * Makes a value safe to place inside a single-quoted attribute by escaping its markup characters.
     */
    private static String attributeSafe(String value) {
        // & is replaced first so the entities added afterwards are not escaped again: "a<b&'"
        // becomes "a&lt;b&amp;&apos;". Double quotes and > need no escaping inside single quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    /**
     * This method does the work of translating the column image values from the operation into
     * elements. The logic for how the image values are represented in elements within col
     * node is quite messy because the images can be missing for a variety of reasons and there
     * are formatter properties to control the behavior of that under each condition.
     *
     * @param col The operation column
     * @param meta The matadata for the operation column
     * @param sb The stringbuilder to receive the element text
     */
    protected void formatColumn(DsColumn col, ColumnMetaData meta, StringBuilder sb) {

        // A null image means the image is missing. A present image whose isValueNull is true is an
        // SQL null and is written with isNull='true'.
        DsColumn before = col.getBefore();
        DsColumn after = col.getAfter();

        // If both before and after are missing the col node we may not do anything
        // depending on the value of the missing property which defaults
        // to true.
        if (before == null && after == null && isMissing() == false) {
            // Do nothing, column has no before/after images and the XmlFormatter
            // is configured not to render such columns.
            return;
        }

        // Open the column element.
        sb.append(" <col name='")
                .append(meta.getOriginalColumnName())
                .append("' index='")
                .append(meta.getIndex())
                .append("'>")
                .append(System.lineSeparator());

        // If they are both missing we'll get here because isMissing == true
        if ((before == null) && (after == null)) {
            sb.append("  <missing/>").append(System.lineSeparator());
        }
        // We will have either one or both
        else {
            // A missing image is marked only when the other image exists. Marking depends on the
            // before or after flag, not on includeMissing.
            if (before != null) {
                if (before.isValueNull()) {
                    sb.append("   <before isNull='true'/>").append(System.lineSeparator());
                } else {
                    sb.append("   <before>")
                            .append(cdataStart)
                            .append(cdataSafe(before.getValue()))
                            .append(cdataEnd)
                            .append("</before>")
                            .append(System.lineSeparator());
                }
            } else if (isMissingBefore()) {
                sb.append("   <before missing='true'/>").append(System.lineSeparator());
            }
            if (after != null) {
                if (after.isValueNull()) {
                    sb.append("   <after isNull='true'/>").append(System.lineSeparator());
                } else {
                    sb.append("   <after>")
                            .append(cdataStart)
                            .append(cdataSafe(after.getValue()))
                            .append(cdataEnd)
                            .append("</after>")
                            .append(System.lineSeparator());
                }
            } else if (isMissingAfter()) {
                sb.append("   <after missing='true'/>").append(System.lineSeparator());
            }
        }

        // close the column
        sb.append(" </col>").append(System.lineSeparator());
    }

    /**
     * This method is used to format the tokens of the operation as a &lt;tokens&gt; element.
     * @param sb
     * @param op
     */
    public void formatTokens(StringBuilder sb, DsOperation op) {
        sb.append(this.allTokenStartTag);
        Map<String, DsToken> optTokenMap = op.getTokens();
        // Tokens are written in the map's iteration order. Names and values are wrapped in CDATA,
        // so markup characters pass through unescaped.
        for (Map.Entry<String, DsToken> entry : optTokenMap.entrySet() ) {
            sb.append(this.tokenStartTag);
            sb.append(this.tokenNameStart)
                .append(cdataStart)
                .append(cdataSafe(entry.getKey()))
                .append(cdataEnd)
                .append(this.tokenNameEnd);
            sb.append(this.tokenValueStart)
                .append(cdataStart)
                .append(cdataSafe(entry.getValue().getValue()))
                .append(cdataEnd)
                .append(this.tokenValueEnd);
            sb.append(this.tokenEndTag);
        }
        sb.append(this.allTokenEndTag);
    }

    /**
     * @param b
     * This method is used to set whether columns without any image are included
     */
    public void setMissing(boolean b) {
        this.includeMissing = b;
    }
    /**
     * Unboxing throws NullPointerException if read before init or a setter assigns it.
     */
    public boolean isMissing() {
        return this.includeMissing;
    }
    /**
     * @param b
     * This method is used to set whether missing before images are indicated
     */
    public void setMissingBefore(boolean b) {
        this.includeMissingBefore = b;
    }
    public boolean isMissingBefore() {
        return this.includeMissingBefore;
    }
    /**
     * @param b
     * This method is used to set whether missing after images are indicated
     */
    public void setMissingAfter(boolean b) {
        this.includeMissingAfter = b;
    }
    public boolean isMissingAfter() {
        return this.includeMissingAfter;
    }

    @Override
    public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText)
        throws Exception {
        // NOOP for this formatter
    }

    /**
     * Called when the meta data has changed.
     *
     * @param e    The event to be handled
     * @param meta The meta data associated with this event
     */
    @Override
    public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {
        // NOOP for this formatter
    }
}
