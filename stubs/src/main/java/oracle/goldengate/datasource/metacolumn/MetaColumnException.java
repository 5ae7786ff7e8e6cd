/*
 * Stand-in for the GoldenGate Java adapter API: a meta-columns template that cannot be used.
 */
package oracle.goldengate.datasource.metacolumn;

public class MetaColumnException extends Exception {

    public MetaColumnException(String message) {
        super(message);
    }
}
