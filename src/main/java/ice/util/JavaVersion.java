package ice.util;

/** The version of the running Java platform. */
public class JavaVersion {

    /** Whether this is Java 1.2 (Java 2) or later. */
    public static boolean isV12orGreater() {
        String v = Defs.sysProperty("java.specification.version");
        // A missing property, or a version without the "1." prefix such as "11", counts as later.
        return v == null || !v.startsWith("1.") || v.compareTo("1.2") >= 0;
    }
}
