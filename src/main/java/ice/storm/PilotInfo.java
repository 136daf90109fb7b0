package ice.storm;

/**
 * A pilot known to the PilotFactory: the content types it shows and the class that is
 * loaded by name when one of them first arrives.
 */
public class PilotInfo extends ModuleInfo {
    private String[] contentTypes;
    private Class pilotClass;

    public PilotInfo(String name, String version, String author, String description,
                     String[] contentTypes, String className) {
        super(name, version, author, description, className);
        this.contentTypes = contentTypes;
    }

    public String[] getSupportedContentTypes() {
        return contentTypes;
    }

    /** True once a pilot of this kind has been created. */
    public boolean isLoaded() {
        return pilotClass != null;
    }

    Pilot createPilot() throws Exception {
        if (pilotClass == null) {
            // The class is looked up once and kept; every call still builds a new pilot.
            pilotClass = Class.forName(getClassName());
        }
        // This needs a public no-arg constructor; a failure here ends the load with pilotLoading
        // "error".
        return (Pilot) pilotClass.getDeclaredConstructor().newInstance();
    }
}
