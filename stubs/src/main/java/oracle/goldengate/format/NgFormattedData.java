/*
 * Stand-in for the GoldenGate Java adapter API: what a formatter writes for one call, handed on
 * by the adapter to its target.
 */
package oracle.goldengate.format;

import java.io.IOException;
import java.io.OutputStream;

public interface NgFormattedData {

    /** Writes what the formatter wrote, in output index order. */
    void writeTo(OutputStream out) throws IOException;
}
