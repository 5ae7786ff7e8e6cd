package oracle.goldengate.format.velocity;

import java.nio.charset.Charset;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.format.NgStringBuilderFormattedData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.template.TemplateLanguage;
import oracle.goldengate.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders each operation through one template engine, chosen by the template file's suffix.
 * Transaction and operation objects are put into the engine as variables before every apply.
 */
public class VelocityTemplateFormatter implements NgFormatter {
    private static final Logger logger = LoggerFactory.getLogger(VelocityTemplateFormatter.class);

    private final TemplateLanguage templateLanguage;
    private final String templateFileName;

    /**
     * Numbers instances in creation order for the trace message; the first instance gets 1.
     */
    private final int count = ++instanceCounter;
    private static int instanceCounter = 0;
    private DsConfiguration dataSourceConfig;
    private DsMetaData dataSourceMetaData;

    public VelocityTemplateFormatter(String pathToTemplate) {
        logger.trace("Created base class formatter (" + count + ") for " + this.getClass().getSimpleName());

        this.templateFileName = pathToTemplate;
        // The suffix is checked here, so an unsupported template type fails at construction,
        // before init. The log message lists every valid type, while the exception names only the
        // file.
        if (!TemplateLanguageType.isValidTemplate(pathToTemplate)) {
            String msg = "Unable to find a template engine for template file: " + templateFileName + ". Valid template types are determined by filename suffix; valid options: ";
            for (TemplateLanguageType t : TemplateLanguageType.values()) {
                msg += t.getDesc() + ", ";
            }
            logger.error(msg);
            throw new ConfigException("Unable to find template language engine for file: " + templateFileName);
        }
        this.templateLanguage = TemplateLanguageType.getEngine(this.templateFileName);
    }

    /**
     * Creates the container that holds the data of a single formatted result.
     *
     * @return An instance of NgFormattedData to hold data specific to a single formatter
     */
    @Override
    public NgFormattedData createNgFormattedData() {
        // Output is always UTF-8; this formatter has no encoding setting.
        return new NgStringBuilderFormattedData(Charset.forName("UTF-8"));
    }

    /**
     * Initializes the formatter and its template engine.
     * @param conf            Configuration parameters
     * @param meta            Initial meta-data describing the configured tables
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {

        dataSourceConfig = conf;
        dataSourceMetaData = meta;
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin Velocity Template Formatter - Configuration Summary ****");
            sb.append(System.lineSeparator());
            if (templateLanguage != null) {
                sb.append("  Template Engine configured as a formatter is : " + templateLanguage.getTemplateName());
            } else {
                sb.append("  Template Engine not configured for template.");
            }

            sb.append(System.lineSeparator());
            if (templateFileName != null && templateFileName.length() > 0) {
                sb.append("  Velocity Template file to be used by engine is : " + templateFileName);
            } else {
                sb.append("  Velocity Template file to be used by engine is not found.");
            }
            sb.append(System.lineSeparator());
            sb.append("****  Velocity Template Formatter - Configuration Summary ****");
            logger.info(sb.toString());
        }
        // This check runs after the summary is logged, so the summary still appears when the
        // engine is missing.
        if (templateLanguage == null) {
            String msg = "Template Engine not configured for template.";
            if (templateFileName != null && templateFileName.length() > 0) {
                msg += " Unable to find a template engine for template file: " + templateFileName;
            }
            throw new ConfigException(msg);
        }

        // The engine receives the whole configuration property set and must be initialized before
        // beginTx or formatOp use it.
        templateLanguage.init(conf.getProperties());
    }

    /**
     * Called at the start of a transaction.
     * @param tx              The current transaction
     * @param dbMeta          Meta-data describing the configured tables
     * @param output          Formatted result data
     */
    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {
        // Context is loaded here with the caller's metadata; formatOp reloads it with the metadata
        // from init.
        loadContext(tx, dbMeta);
    }

    /**
     * Formats a single operation by applying the template.
     * @param tx              The current transaction
     * @param operation       Individual operation
     * @param tMeta           Meta-data describing the configured table
     * @param output          Formatted result data
     */
    @Override
    public void formatOp(DsTransaction tx, DsOperation operation, TableMetaData tMeta, NgFormattedData output)
            throws Exception {

        // Load the transaction context first so the template can use it.
        loadContext(tx, this.getMetaData());

        // getConfig throws ConfigException when init has not run, so formatting before init fails
        // here.
        Op op = new Op(operation, tMeta, getConfig());

        // Make the operation available as a variable
        templateLanguage.put("operation", operation);
        // The raw operation and its wrapper are both exposed, as "operation" and "op". Each call
        // overwrites the previous operation's values.
        templateLanguage.put("op", op);

        // apply must follow every put, or the template would render the previous operation's
        // values.
        templateLanguage.apply();
        // output must be the object built by createNgFormattedData; any other type throws
        // ClassCastException.
        NgStringBuilderFormattedData sbFormattedData = (NgStringBuilderFormattedData) output;
        // Results are appended to builder 0, so every operation formatted into the same output
        // accumulates there.
        StringBuilder sb = sbFormattedData.getStringBuilder(0);
        sb.append(templateLanguage.getString());
    }

    /**
     * Throws instead of returning null, so a formatter used before init fails with a clear
     * ConfigException.
     */
    protected final DsMetaData getMetaData() {
        if (dataSourceMetaData == null) {
            logger.warn("Meta-data not initialized for formatter. Verify that DsFormatterAdapter.init() was called by subclasses");
            throw new ConfigException("Meta-data not initialized for formatter, " + this.getClass().getSimpleName());
        }
        return dataSourceMetaData;
    }

    /**
     * Called at the end of a transaction.
     * @param tx              The current transaction
     * @param dbMeta          Meta-data describing the configured tables
     * @param output          Formatted result data
     */
    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData output) throws Exception {}

    /**
     * Called for a ddl operation.
     */
    @Override
    public void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText)
            throws Exception {
    }

    /**
     * Called when the meta data has changed.
     * @param e               The event to be handled
     * @param meta            The meta data associated with this event
     */
    @Override
    public void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception {}

    protected final DsConfiguration getConfig() {
        if (this.dataSourceConfig == null) {
            logger.warn("Configuration file not initialized for formatter. Verify that DsFormatterAdapter.init() is called by subclasses.");
            throw new ConfigException("Configuration file not initialized for formatter, " + this.getClass().getSimpleName());
        }
        return dataSourceConfig;
    }

    /**
     * Puts transaction-level variables into the engine. They stay set until the next call replaces
     * them. numops is the size of the operation list, for example 3 for a transaction of three
     * operations.
     */
    private void loadContext(DsTransaction transaction, DsMetaData dbMeta) {
        Tx tx = new Tx(transaction, dbMeta, getConfig());

        List<DsOperation> operations = transaction.getOperations();

        int numOps = operations.size();
        String startPos = tx.getStartPos();
        String endPos = tx.getEndPos();

        // Now add in objects from the context (such as trail position, etc)
        templateLanguage.put("tx", tx);
        templateLanguage.put("xid", tx.getXid());
        templateLanguage.put("position", tx.getPosition());
        templateLanguage.put("dbmeta", dbMeta);
        templateLanguage.put("transaction", transaction);
        templateLanguage.put("operations", operations);
        templateLanguage.put("numops", numOps);
        templateLanguage.put("startpos", startPos);
        templateLanguage.put("endpos", endPos);
    }

}
