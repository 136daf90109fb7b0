/*
 * Shows a one-time alert describing problem content reported by a Hint, at most once per pair of
 * host and content type. display builds a HostHistory for the hint, and isNew both checks it
 * against the shared static history and records it. The alert text goes through the base's
 * scripter callback only for a pair not seen before. setBase must be called before display, which
 * reads the host and path through the stored base.
 */
package ice.ri.enhancedawt.browser;

import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Enumeration;
import java.util.Vector;

public class HintDisplayer {
    private static Vector history;
    private static StormBase base;

    static class HostHistory {
    String host;
    String contentType;
        /**
         * This overloads equals and does not override it, so Vector.contains would not use it;
         * isNew compares explicitly for that reason. A null host or content type matches only
         * another null.
         */
        boolean equals(HostHistory hh) {
            if (java.util.Objects.equals(host, hh.host)
                &&
                java.util.Objects.equals(contentType, hh.contentType))
                return true;
            return false;
        }

        HostHistory(String h, String c) {
            host = h;
            contentType = c;
        }
    }

    /**
     * Creates the history on first use; a new pair is appended as a side effect, so a second call
     * with the same pair returns false.
     */
    private static boolean isNew(HostHistory hist) {
        if (history != null) {
            Enumeration e = history.elements();
            while (e.hasMoreElements()) {
                HostHistory h = (HostHistory)e.nextElement();
                if (h.equals(hist))
                    return false;
            }
            history.addElement(hist);
            return true;
        }
        history = new Vector();
        history.addElement(hist);
        return true;
    }

    public static void setBase(StormBase b) {
        base = b;
    }

    public static void display(Hint hint, Viewport view) {
        String s;
        String loc = hint.getLocation();
        String host = base.getUrlMaster().getHost(loc);
        HostHistory hist = new HostHistory(host,hint.getContentType());
        if (isNew(hist)) {
            s = "A problem has occured with the following content:\n\n";
            s += formatLine("Description", hint.getCustomDescription());
            s += formatLine("Location",loc);
            s += formatLine("Content type", hint.getContentType());
            s += formatLine("File", base.getUrlMaster().getPath(loc));
            s += "\nThis information will not be displayed again for this host.";
            s += "\nPlease click 'OK' to continue.";
            base.getScripterCallback().scriptAlert(view,s);
        }
    }

    /**
     * Drops the line for a null or empty value; for example, formatLine("Location", "a") gives
     * "Location: a\n".
     */
    private static String formatLine(String field, String value) {
        return value != null && !value.equals("") ?
            field+": "+value + "\n":"";
    }

}
