/*
 * Stand-in for the GoldenGate Java adapter API: the unchecked exception for a bad configuration.
 */
package oracle.goldengate.util;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
