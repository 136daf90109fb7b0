package ice.ri.swing;

import ice.debug.Debug;
import ice.setup.storage.DirectoryStorage;
import ice.util.io.DataStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * The settings: the defaults shipped in ice/ri/swing/default[_language[_region]].properties,
 * under the user's own ones, kept as "settings.properties" in the home folder (-home, else
 * ICEsoft/GenericRI under user.home). Each change is saved at once.
 */
final class PropertiesManager {
    static final String SETTINGS = "settings.properties";

    private Resources res;
    private DataStorage storage;
    private Properties defaults = new Properties();
    private Properties user;

    /**
     * Defaults load in order: "default", then "default_<language>", then
     * "default_<language>_<region>". Each later file overrides the keys of the one before. A
     * region is used only together with a language.
     */
    PropertiesManager(Properties sysProps, Resources res, String homeDir, String language, String region) {
        this.res = res;
        load(defaults, "default");
        if (language != null) {
            load(defaults, "default_" + language);
            if (region != null) load(defaults, "default_" + language + "_" + region);
        }
        if (homeDir != null) {
            storage = new DirectoryStorage(homeDir, "");
        } else {
            storage = new DirectoryStorage(sysProps.getProperty("user.home", "."), "ICEsoft/GenericRI");
        }
        // The user's table falls back to the defaults on lookup. store() writes only the user's
        // own entries, so the settings file holds just the changes.
        user = new Properties(defaults);
        try {
            byte[] b = storage.get(SETTINGS);
            // With no settings file yet, only the defaults apply. A failed read is logged and the
            // defaults stand.
            if (b != null) user.load(new ByteArrayInputStream(b));
        } catch (IOException e) {
            if (Debug.ex) Debug.ex(e);
        }
    }

    private static void load(Properties p, String name) {
        InputStream in = PropertiesManager.class.getResourceAsStream(name + ".properties");
        // A missing file for this language or region is skipped.
        if (in == null) return;
        try {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (Debug.ex) Debug.ex(e);
        }
    }

    Resources getResources() {
        return res;
    }

    /** The home folder, where settings, bookmarks and the HTTP stack's data are kept. */
    DataStorage getStorage() {
        return storage;
    }

    String getString(String key) {
        return user.getProperty(key);
    }

    String getString(String key, String def) {
        return user.getProperty(key, def);
    }

    boolean getBoolean(String key, boolean def) {
        String s = user.getProperty(key);
        // Anything but "true" (any case, spaces trimmed) reads as false. Only a missing key gives
        // def.
        return s == null ? def : s.trim().equalsIgnoreCase("true");
    }

    int getInt(String key, int def) {
        try {
            // A missing key throws NullPointerException and a bad number throws
            // NumberFormatException. Both give def, so " 500 " gives 500 and "5k" gives def.
            return Integer.parseInt(user.getProperty(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * The class of the look and feel the key names, by the name of an installed one ("Metal") or
     * by class name; def where the key is empty.
     */
    String getLookAndFeel(String key, String def) {
        String name = getString(key);
        if (name == null || name.trim().length() == 0) return def;
        name = name.trim();
        UIManager.LookAndFeelInfo[] all = UIManager.getInstalledLookAndFeels();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getName().equalsIgnoreCase(name)) return all[i].getClassName();
        }
        // When no installed name matches, the text is taken as a class name unchecked.
        return name;
    }

    /** Sets the value (null removes the user's own) and saves the settings. */
    synchronized void set(String key, String value) {
        if (value == null) {
            // Removing the user's entry uncovers the default again.
            user.remove(key);
        } else {
            user.setProperty(key, value);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole user table is rewritten on every change. The method is synchronized, so
            // one set writes at a time.
            user.store(out, null);
            storage.set(SETTINGS, out.toByteArray(), 0, out.size());
        } catch (IOException e) {
            // A failed save is only logged; the value still holds in memory for this run.
            if (Debug.ex) Debug.ex(e);
        }
    }
}
