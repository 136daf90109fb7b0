package ice.util.alg;

import java.util.Locale;
import java.util.Vector;

/** Character and string helpers. */
public class CharKit {

    /** Lower case by the rules of no locale, so that names compare the same everywhere. */
    public static String toLowerCase(String s) {
        // The English rules avoid locale-specific mappings such as the Turkish dotless i.
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    /** The parts of the string between the separators; empty parts are kept. */
    public static String[] split(char separator, String s) {
        Vector parts = new Vector();
        int start = 0;
        // E.g. split(',', "a,,b,") gives "a", "", "b", ""; a string with no separator gives itself
        // alone; s must not be null.
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        // The part after the last separator, which may be empty.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
