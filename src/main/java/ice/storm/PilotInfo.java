package ice.storm;

/**
 * A pilot known to the PilotFactory: the content types it shows and the class that is
 * loaded by name when one of them first arrives.
 */
public class PilotInfo {
    private String name, version, author, description, className;
    private String[] contentTypes;
    private Class pilotClass;

    public PilotInfo(String name, String version, String author, String description,
                     String[] contentTypes, String className) {
        this.name = name;
        this.version = version;
        this.author = author;
        this.description = description;
        this.contentTypes = contentTypes;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String[] getSupportedContentTypes() {
        return contentTypes;
    }

    String getClassName() {
        return className;
    }

    /** True once a pilot of this kind has been created. */
    public boolean isLoaded() {
        return pilotClass != null;
    }

    Pilot createPilot() throws Exception {
        if (pilotClass == null) {
            pilotClass = Class.forName(className);
        }
        return (Pilot) pilotClass.getDeclaredConstructor().newInstance();
    }
}
