/*
 * Stand-in for the GoldenGate Java adapter API: escapes delimiters inside values.
 */
package oracle.goldengate.util;

import java.util.Collections;
import java.util.Set;

public class EscapeString {

    private Set<String> escapeCharacters = Collections.emptySet();

    public void setEscapeCharacters(Set<String> escapeCharacters) {
        this.escapeCharacters = escapeCharacters;
    }

    /**
     * Puts a backslash before every escape character and before every backslash in the value.
     * @param value the value to escape
     * @return the escaped value
     */
    public String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || escapeCharacters.contains(String.valueOf(c))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
