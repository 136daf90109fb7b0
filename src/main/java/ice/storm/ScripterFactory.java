/*
 * Holds the known scripters, most recent registration first, and finds the one with a matching
 * alias. ScripterInfo creates and initializes that scripter on first use. A class not on the class
 * path is never registered. A scripter that fails to load yields null, and its exception goes to
 * Debug.
 */
package ice.storm;

import ice.debug.Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The scripters by language name. Like pilots, a scripter class is loaded by name on first use.
 */
public class ScripterFactory {
    /**
     * Handed to init of each scripter when it is created.
     */
    private StormBase base;
    private Vector infos = new Vector();

    ScripterFactory(StormBase base) {
        this.base = base;
        register(new ScripterInfo("ECMAScript", "1.5", "Example Vendor", "JavaScript on Rhino",
                                  new String[] {"javascript", "ecmascript", "text/javascript", "text/ecmascript"},
                                  "ice.scripters.js.TheScripter"));
    }

    /**
     * Inserting at index 0 lets a later registration win for a shared alias, since getScripter
     * returns the first match.
     */
    public void register(ScripterInfo info) {
        if (StormBase.classExists(info.getClassName())) {
            infos.insertElementAt(info, 0);
        }
    }

    public Enumeration getAllScripterInfos() {
        return infos.elements();
    }

    /** The scripter for a language name or script type (case ignored), or null. */
    public Scripter getScripter(String alias) {
        // Each ScripterInfo keeps one scripter, so every alias of the same info returns the same
        // instance.
        for (int k = 0; k < infos.size(); k++) {
            ScripterInfo info = (ScripterInfo) infos.elementAt(k);
            String[] aliases = info.getAliases();
            for (int j = 0; j < aliases.length; j++) {
                if (aliases[j].equalsIgnoreCase(alias)) {
                    try {
                        return info.getScripter(base);
                    } catch (Exception e) {
                        if (Debug.ex) Debug.ex(e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only scripters already created are disposed; ScripterInfo skips those never loaded.
     */
    void dispose() {
        for (int k = 0; k < infos.size(); k++) {
            ((ScripterInfo) infos.elementAt(k)).dispose();
        }
    }
}
