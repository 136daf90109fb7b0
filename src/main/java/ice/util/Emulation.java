package ice.util;

/**
 * The browser emulation mode, from the property <code>ice.browser.emulation</code>
 * (<code>ib</code>, the browser itself, by default; <code>ie</code>; <code>ns6</code>),
 * and the User-Agent the browser sends in that mode.
 */
public class Emulation {

    public static String getEmulationMode() {
        String mode = Defs.sysProperty("ice.browser.emulation");
        // An unset or empty property means the browser itself; the value is lowercased, so "IE"
        // selects the same mode as "ie".
        return mode == null || mode.length() == 0 ? "ib" : mode.toLowerCase();
    }

    public static String getEmulatedUserAgent() {
        String mode = getEmulationMode();
        if (mode.equals("ie")) {
            return "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)";
        }
        if (mode.equals("ns6")) {
            return "Mozilla/5.0 (Windows; U; Windows NT 5.0; en-US; rv:0.9.4) Gecko/20011019 Netscape6/6.2";
        }
        // Any other mode, unknown values included, sends a generic agent that names the running
        // Java version.
        return "Mozilla/4.0 (compatible; Java " + Defs.sysProperty("java.version") + ")";
    }
}
