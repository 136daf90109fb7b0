package ice.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Common definitions: typed access to the system properties, in which the browser
 * also keeps its own settings (<code>ice.*</code>), and class lookup by name.
 */
public class Defs {

    /** The value of a lookup that found nothing; null is a found value. */
    public static final Object NOT_FOUND = new Object() {
        // Gives a readable name when the marker is printed or logged.
        public String toString() { return "NOT_FOUND"; }
    };

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static String sysProperty(final String name) {
        try {
            // Runs privileged, so the read needs only this code's permission and not the caller's.
            return (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() { return System.getProperty(name); }
            });
        } catch (SecurityException e) {
            // A denied read returns null, the same as an unset property.
            return null;
        }
    }

    public static void setProperty(final String name, final String value) {
        // A denied write is not caught: the SecurityException reaches the caller.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return System.setProperty(name, value); }
        });
    }

    public static boolean sysPropertyBoolean(String name) {
        return sysPropertyBoolean(name, false);
    }

    public static boolean sysPropertyBoolean(String name, boolean def) {
        String s = sysProperty(name);
        // Unset or blank values give the default.
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        s = s.trim();
        // Only true, yes (in any case) and 1 are true. Any other text, such as "on", is false, not
        // the default.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    public static int sysPropertyInt(String name, int def) {
        String s = sysProperty(name);
        if (s != null) {
            try {
                // Surrounding spaces are allowed, so " 12 " gives 12. Text that is not a number
                // gives the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static boolean booleanProperty(String name, boolean def) {
        return sysPropertyBoolean(name, def);
    }

    public static int intProperty(String name, int def) {
        return sysPropertyInt(name, def);
    }

    /** The class of that name, or null where it cannot be loaded. */
    public static Class getClass(String className) {
        try {
            // Catching Throwable also covers linkage and class initialization errors, which all
            // come back as null.
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }
}
