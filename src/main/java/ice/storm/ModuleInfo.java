package ice.storm;

/** What the engine knows of a pilot or scripter before its class is loaded by name. */
public abstract class ModuleInfo {
    private String name, version, author, description, className;

    /**
     * The constructor is package-private, so subclasses can only be made in this package.
     */
    ModuleInfo(String name, String version, String author, String description, String className) {
        this.name = name;
        this.version = version;
        this.author = author;
        this.description = description;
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

    /**
     * The factories use this to check that the class exists and to load it by name.
     */
    String getClassName() {
        return className;
    }

    /** True once the class has been loaded. */
    public abstract boolean isLoaded();
}
