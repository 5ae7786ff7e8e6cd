/*
 * Stand-in for the GoldenGate Java adapter API: the unchecked exception the adapter raises.
 */
package oracle.goldengate.util;

public class GGException extends RuntimeException {

    public GGException(String message) {
        super(message);
    }

    public GGException(String message, Throwable cause) {
        super(message, cause);
    }
}
