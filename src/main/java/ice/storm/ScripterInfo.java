package ice.storm;

/**
 * A scripter known to the ScripterFactory, with the language names (aliases) it runs. The
 * class is loaded by name when a script first needs it.
 */
public class ScripterInfo extends ModuleInfo {
    private String[] aliases;
    private Scripter scripter;

    public ScripterInfo(String name, String version, String author, String description,
                        String[] aliases, String className) {
        super(name, version, author, description, className);
        this.aliases = aliases;
    }

    public String[] getAliases() {
        return aliases;
    }

    public boolean isLoaded() {
        return scripter != null;
    }

    /**
     * synchronized, so two threads never create or init two scripters.
     */
    synchronized Scripter getScripter(StormBase base) throws Exception {
        if (scripter == null) {
            Scripter s = (Scripter) Class.forName(getClassName()).getDeclaredConstructor().newInstance();
            // init runs before the scripter is stored, so a failing init leaves it unloaded.
            s.init(base);
            scripter = s;
        }
        return scripter;
    }

    synchronized void dispose() {
        if (scripter != null) {
            // The scripter stays stored after dispose, so isLoaded remains true.
            scripter.dispose();
        }
    }
}
