package ice.storm;

/**
 * A scripter known to the ScripterFactory, with the language names (aliases) it runs. The
 * class is loaded by name when a script first needs it.
 */
public class ScripterInfo {
    private String name, version, author, description, className;
    private String[] aliases;
    private Scripter scripter;

    public ScripterInfo(String name, String version, String author, String description,
                        String[] aliases, String className) {
        this.name = name;
        this.version = version;
        this.author = author;
        this.description = description;
        this.aliases = aliases;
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

    public String[] getAliases() {
        return aliases;
    }

    String getClassName() {
        return className;
    }

    public boolean isLoaded() {
        return scripter != null;
    }

    synchronized Scripter getScripter(StormBase base) throws Exception {
        if (scripter == null) {
            Scripter s = (Scripter) Class.forName(className).getDeclaredConstructor().newInstance();
            s.init(base);
            scripter = s;
        }
        return scripter;
    }

    synchronized void dispose() {
        if (scripter != null) {
            scripter.dispose();
        }
    }
}
