/*
 * Host example: plays the GoldenGate Java adapter's part. It builds the formatter named in a
 * properties file, configures it, and feeds it the tables, transactions and DDL of a JSON events
 * file, writing what the formatter wrote to standard output.
 */
package oracle.goldengate.datasource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import oracle.goldengate.datasource.format.NgFormatter;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.format.NgFormattedData;

public class FormatterHost {

    private static final String PREFIX = "format.";
    private static final String TEMPLATE = "format.template";
    private static final String TIMESTAMP_FORMAT = "gg.format.timestamp";

    private final DsMetaData metaData = new DsMetaData();
    private NgFormatter formatter;

    /**
     * @param args the properties file and the events file
     */
    public static void main(String[] args) {
        // mvn -q sets slf4j-simple's level to error for the whole JVM; the formatters log at info
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        try {
            if (args.length != 2) {
                throw new IllegalArgumentException("Usage: FormatterHost <properties file> <events file>");
            }
            new FormatterHost().run(args[0], args[1]);
        } catch (Throwable t) {
            Throwable cause = (t instanceof InvocationTargetException) ? t.getCause() : t;
            System.err.println(cause);
            System.exit(1);
        }
    }

    private void run(String propertiesFile, String eventsFile) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
        if (properties.getProperty(TIMESTAMP_FORMAT) != null) {
            System.setProperty(TIMESTAMP_FORMAT, properties.getProperty(TIMESTAMP_FORMAT));
        }
        formatter = createFormatter(properties);
        formatter.init(new DsConfiguration(properties), metaData);

        JsonArray events;
        try (InputStream in = new FileInputStream(eventsFile)) {
            events = Json.createReader(in).readArray();
        }
        for (JsonValue value : events) {
            JsonObject event = (JsonObject) value;
            if (event.containsKey("columns")) {
                defineTable(event);
            } else if (event.containsKey("xid")) {
                formatTransaction(event);
            } else if (event.containsKey("ddl")) {
                formatter.ddlOperation(DsOperation.OpType.valueOf(event.getString("op")),
                        ObjectType.valueOf(event.getString("object")), event.getString("name"), event.getString("ddl"));
            } else {
                throw new IllegalArgumentException("Unknown event: " + event);
            }
        }
    }

    /**
     * Builds the formatter named by "format", with its one-String constructor and the template where
     * it has one, and calls a setter for every other format.* property.
     */
    private NgFormatter createFormatter(Properties properties) throws Exception {
        Class<?> formatterClass = Class.forName(properties.getProperty("format"));
        Object created;
        boolean templateUsed = true;
        try {
            Constructor<?> constructor = formatterClass.getConstructor(String.class);
            created = constructor.newInstance(properties.getProperty(TEMPLATE));
        } catch (NoSuchMethodException e) {
            created = formatterClass.getConstructor().newInstance();
            templateUsed = false;
        }
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            if (name.startsWith(PREFIX) && !(templateUsed && name.equals(TEMPLATE))) {
                setProperty(created, name, properties.getProperty(name));
            }
        }
        return (NgFormatter) created;
    }

    private void setProperty(Object target, String property, String value) throws Exception {
        String name = property.substring(PREFIX.length());
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(setter) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            if (type == String.class) {
                method.invoke(target, value);
            } else if (type == boolean.class) {
                method.invoke(target, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                method.invoke(target, Integer.parseInt(value));
            } else if (type == long.class) {
                method.invoke(target, Long.parseLong(value));
            } else {
                continue;
            }
            return;
        }
        throw new IllegalArgumentException("The formatter has no setter for the property [" + property + "].");
    }

    private void defineTable(JsonObject event) throws Exception {
        List<ColumnMetaData> columns = new ArrayList<>();
        for (JsonObject col : event.getJsonArray("columns").getValuesAs(JsonObject.class)) {
            DsType type = new DsType(DsType.GGType.valueOf(col.getString("type")),
                    DsType.GGSubType.valueOf(col.getString("subtype", "GG_SUBTYPE_DEFAULT")),
                    col.containsKey("precision") ? col.getJsonNumber("precision").longValue() : 0L,
                    col.getInt("scale", 0));
            columns.add(new ColumnMetaData(col.getString("name"), columns.size(), type, col.getBoolean("key", false)));
        }
        TableMetaData tableMeta = new TableMetaData(new TableName(event.getString("table")), columns);
        if (metaData.setTableMetaData(tableMeta) != null) {
            formatter.metaDataChanged(new DsEvent(tableMeta), metaData);
        }
    }

    private void formatTransaction(JsonObject event) throws Exception {
        List<DsOperation> operations = new ArrayList<>();
        List<TableMetaData> tables = new ArrayList<>();
        for (JsonObject op : event.getJsonArray("ops").getValuesAs(JsonObject.class)) {
            TableMetaData tableMeta = metaData.getTableMetaData(op.getString("table"));
            if (tableMeta == null) {
                throw new IllegalArgumentException("Unknown table [" + op.getString("table") + "].");
            }
            Map<String, DsToken> tokens = new LinkedHashMap<>();
            JsonObject tokenValues = op.getJsonObject("tokens");
            if (tokenValues != null) {
                for (String key : tokenValues.keySet()) {
                    tokens.put(key, new DsToken(key, tokenValues.getString(key)));
                }
            }
            List<DsColumn> columns = new ArrayList<>();
            for (ColumnMetaData cMeta : tableMeta.getColumnMetaData()) {
                boolean binary = cMeta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY;
                columns.add(new DsColumn(image(op.getJsonObject("before"), cMeta, binary),
                        image(op.getJsonObject("after"), cMeta, binary)));
            }
            operations.add(new DsOperation(DsOperation.OpType.valueOf(op.getString("op")), tableMeta.getTableName(),
                    op.getString("ts"), GGTranID.getID(op.getJsonNumber("seqno").longValue(), op.getJsonNumber("rba").longValue()),
                    tokens, columns));
            tables.add(tableMeta);
        }
        DsTransaction tx = new DsTransaction(event.getString("xid"), operations);

        NgFormattedData output = formatter.createNgFormattedData();
        formatter.beginTx(tx, metaData, output);
        write(output);
        for (int i = 0; i < operations.size(); i++) {
            output = formatter.createNgFormattedData();
            formatter.formatOp(tx, operations.get(i), tables.get(i), output);
            write(output);
        }
        output = formatter.createNgFormattedData();
        formatter.endTx(tx, metaData, output);
        write(output);
    }

    /**
     * @return the column's image in the before or after object: null where the column is left out,
     *         a null value for JSON null
     */
    private static DsColumn image(JsonObject values, ColumnMetaData cMeta, boolean binary) {
        if (values == null || !values.containsKey(cMeta.getOriginalColumnName())) {
            return null;
        }
        JsonValue value = values.get(cMeta.getOriginalColumnName());
        if (value.getValueType() == JsonValue.ValueType.NULL) {
            return new DsColumn(null, binary);
        }
        return new DsColumn((value instanceof JsonString) ? ((JsonString) value).getString() : value.toString(), binary);
    }

    private static void write(NgFormattedData output) throws Exception {
        output.writeTo(System.out);
        System.out.flush();
    }
}
