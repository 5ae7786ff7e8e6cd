/*
 * Stand-in for the GoldenGate Java adapter API: the template languages, told apart by the
 * template file's suffix.
 */
package oracle.goldengate.util.template;

public enum TemplateLanguageType {
    VELOCITY("Velocity (.vm)", ".vm");

    private final String desc;
    private final String suffix;

    TemplateLanguageType(String desc, String suffix) {
        this.desc = desc;
        this.suffix = suffix;
    }

    public String getDesc() {
        return desc;
    }

    public static boolean isValidTemplate(String path) {
        return path != null && path.endsWith(VELOCITY.suffix);
    }

    public static TemplateLanguage getEngine(String path) {
        return new VelocityTemplateLanguage(path);
    }
}
