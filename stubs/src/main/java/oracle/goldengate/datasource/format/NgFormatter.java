/*
 * Stand-in for the GoldenGate Java adapter API: the formatter the adapter loads and calls.
 */
package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

public interface NgFormatter {

    NgFormattedData createNgFormattedData();

    void init(DsConfiguration conf, DsMetaData meta);

    void beginTx(DsTransaction tx, DsMetaData meta, NgFormattedData output) throws Exception;

    void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData output) throws Exception;

    void endTx(DsTransaction tx, DsMetaData meta, NgFormattedData output) throws Exception;

    void ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) throws Exception;

    void metaDataChanged(DsEvent e, DsMetaData meta) throws Exception;
}
