/*
 * Base for formatters that can add meta-columns to each formatted operation. The template and
 * operation-key setters are meant to run before init, which builds a ConfigurableMetaColumnFactory
 * only when a template was given, copying the current op keys into it and keeping the
 * configuration. getMetaColumns then wraps each operation with its table metadata and that
 * configuration and asks the factory for the column list. Without a template, meta-columns stay
 * disabled and getMetaColumns throws.
 */
package oracle.goldengate.format.generic;

import java.io.Serializable;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.ConfigurableMetaColumnFactory;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.datasource.metacolumn.MetaColumnException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNgFormatter implements NgFormatter, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(AbstractNgFormatter.class);
    
	/**
	 * Stays null until init finds a template; isMetaColumnsEnabled and getMetaColumns treat null
	 * as meta-columns being off.
	 */
	protected ConfigurableMetaColumnFactory metaColFactory = null;
	private String metaColumnsTemplate = null;
    
    /**
     * Only assigned by init when a template exists, so it is null whenever meta-columns are
     * disabled.
     */
    private DsConfiguration conf;
    
    /**
     * Default op keys, copied into the factory during init; changing them after init does not
     * reach the factory.
     */
    protected String insertOpKey = "I";
    protected String updateOpKey = "U";
    protected String deleteOpKey = "D";
    protected String truncateOpKey = "T";
    
	protected boolean isMetaColumnsEnabled() {
		return (metaColFactory != null);
	}
	
	/**
	 * Logs and throws GGException when meta-columns are disabled, so callers should check
	 * isMetaColumnsEnabled first.
	 */
	protected List<MetaColumn> getMetaColumns(DsOperation op, TableMetaData tableMeta, DsOperation.OpType ot) {
		if (metaColFactory == null) {
			String err = "Cannot return list of meta-columns.  Meta-columns are not enabled.";
			logger.error(err);
			throw new GGException(err);
		}
		
		List<MetaColumn> cols = metaColFactory.getMetaColumns(new Op(op, tableMeta, conf), ot);
	
		return cols;
	}

    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        // Returns before storing conf, leaving the factory null and meta-columns disabled.
        if (metaColumnsTemplate == null) {
			return;
		}
	    this.conf = conf;    
        
        try {
            // A template the factory rejects raises MetaColumnException, rethrown as GGException
            // so initialization fails.
            metaColFactory = new ConfigurableMetaColumnFactory(metaColumnsTemplate);
    		metaColFactory.setInsertOpKey(insertOpKey);
    		metaColFactory.setUpdateOpKey(updateOpKey);
    		metaColFactory.setDeleteOpKey(deleteOpKey);
    		metaColFactory.setTruncateOpKey(truncateOpKey);
        } catch (MetaColumnException ex) {
            throw new GGException("Error in Metacolumn Template", ex);
        }
              
        // Skips building the summary string when info logging is off.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Formatter has implemented Meta-Columns ****");
            sb.append(System.lineSeparator());
            sb.append(metaColFactory.toString());
            sb.append(System.lineSeparator());
            sb.append("**** End Formatter Meta-Columns - Configuration Summary ****");
            
            logger.info(sb.toString());
        }
    }
    
    /**
     * Only takes effect if called before init; null leaves meta-columns disabled.
     */
    public void setMetaColumnsTemplate(String metaColumnsTemplate) {
        this.metaColumnsTemplate = metaColumnsTemplate;        
    }
    
	public void setInsertOpKey(String opKey) {
		this.insertOpKey = opKey;
	}
	
	public void setUpdateOpKey(String opKey) {
		this.updateOpKey = opKey;
	}

	public void setDeleteOpKey(String opKey) {
		this.deleteOpKey = opKey;
	}

	public void setTruncateOpKey(String opKey) {
		this.truncateOpKey = opKey;
	}

}
