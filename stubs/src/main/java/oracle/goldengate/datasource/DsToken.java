/*
 * Stand-in for the GoldenGate Java adapter API: a token carried by an operation.
 */
package oracle.goldengate.datasource;

public class DsToken {

    private final String key;
    private final String value;

    public DsToken(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
