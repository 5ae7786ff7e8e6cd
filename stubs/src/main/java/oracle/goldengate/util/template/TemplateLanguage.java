/*
 * Stand-in for the GoldenGate Java adapter API: a template engine that a template is applied with.
 */
package oracle.goldengate.util.template;

import java.util.Properties;

public interface TemplateLanguage {

    /** Loads the template. */
    void init(Properties properties);

    /** Makes a value available to the template under the name. */
    void put(String name, Object value);

    /** Applies the template to the values put so far. */
    void apply();

    /** @return the text of the last application of the template */
    String getString();

    String getTemplateName();
}
