/*
 * Stand-in for the GoldenGate Java adapter API: a meta-column, a field of operation metadata
 * named by a keyword of the meta-columns template.
 */
package oracle.goldengate.datasource.metacolumn;

public class MetaColumn {

    public enum ValueType {
        STRING, LONG, MAP, LIST
    }

    private final String key;
    private final ValueType valueType;
    private final Object value;

    /**
     * @param key the keyword as written in the template, such as ${optype}
     * @param value the value for an operation, or null when unresolved
     */
    public MetaColumn(String key, ValueType valueType, Object value) {
        this.key = key;
        this.valueType = valueType;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** @return the keyword without ${} */
    public String getFieldName() {
        return key.substring(2, key.length() - 1);
    }

    public ValueType getValueType() {
        return valueType;
    }

    public Object getValue() {
        return value;
    }
}
