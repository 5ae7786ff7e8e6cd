/*
 * Stand-in for the GoldenGate Java adapter API: the template engine for Velocity templates,
 * run by Apache Velocity.
 */
package oracle.goldengate.util.template;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.goldengate.util.ConfigException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityTemplateLanguage implements TemplateLanguage {

    private final String templateName;
    private final VelocityContext context = new VelocityContext();
    private VelocityEngine engine;
    private String template;
    private String result;

    public VelocityTemplateLanguage(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public void init(Properties properties) {
        try {
            template = new String(Files.readAllBytes(Paths.get(templateName)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConfigException("Unable to read the template file [" + templateName + "]: " + e);
        }
        engine = new VelocityEngine();
        engine.init();
    }

    @Override
    public void put(String name, Object value) {
        context.put(name, value);
    }

    @Override
    public void apply() {
        StringWriter writer = new StringWriter();
        engine.evaluate(context, writer, templateName, template);
        result = writer.toString();
    }

    @Override
    public String getString() {
        return result;
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }
}
