package ice.ri.swing;

import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The localised texts of the program (ice/ri/swing/Resources*.properties), its images and its
 * help pages (ice/ri/swing/help/[language/]page).
 */
final class Resources {
    private Locale locale = Locale.getDefault();
    private ResourceBundle bundle;

    Resources() {
        setLocale(locale);
    }

    void setLocale(Locale l) {
        locale = l;
        // The bundle is reloaded here, and helpURL also follows the new locale's language.
        bundle = ResourceBundle.getBundle("ice.ri.swing.Resources", l);
    }

    /** The text of the key, or the key itself where there is none. */
    String str(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing text shows its key, so the UI never fails over a missing entry.
            return key;
        }
    }

    String format(String key, Object arg) {
        // The argument fills {0}. MessageFormat rules apply, so a single quote in the text starts
        // a quoted part.
        return MessageFormat.format(str(key), new Object[] {arg});
    }

    /** A modal error message: the text of the key with arg put in for {0}. */
    void displayError(String key, String arg) {
        JOptionPane.showMessageDialog(null, format(key, arg), str("error.title"), JOptionPane.ERROR_MESSAGE);
    }

    /** The help page in the language of the locale, else the default one; null if neither exists. */
    URL helpURL(String page) {
        // For language "de" and page "index.html": ice/ri/swing/help/de/index.html first, then
        // ice/ri/swing/help/index.html.
        URL u = Resources.class.getResource("help/" + locale.getLanguage() + "/" + page);
        return u != null ? u : Resources.class.getResource("help/" + page);
    }

    /** The image named by the key's text, or null. */
    ImageIcon icon(String key) {
        // The key's text is a resource path, relative to this package unless it starts with '/'.
        URL u = Resources.class.getResource(str(key));
        return u == null ? null : new ImageIcon(u);
    }

    Toolkit getToolkit() {
        return Toolkit.getDefaultToolkit();
    }
}
