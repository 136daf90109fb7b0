package ice.debug;

/**
 * Debug output of the browser. The flags are read once from the system properties
 * <code>ice.debug.trace</code> and <code>ice.debug.ex</code>; callers test them before
 * building a message.
 */
public class Debug {

    /** Trace messages are printed. */
    public static boolean trace = Boolean.getBoolean("ice.debug.trace");

    /** Caught exceptions are printed with their stack. */
    public static boolean ex = Boolean.getBoolean("ice.debug.ex");

    public static void trace(String msg) {
        if (trace) {
            System.err.println("ice: " + msg);
        }
    }

    /** Prints the message as it is, whatever the trace flag. */
    public static void traceAsIs(String msg) {
        // Always prints, with no prefix.
        System.err.println(msg);
    }

    /**
     * Prints only while ex is on; a null throwable is ignored.
     */
    public static void ex(Throwable t) {
        if (ex && t != null) {
            t.printStackTrace();
        }
    }

    public static void p(String msg) {
        // Always prints, like traceAsIs.
        System.err.println(msg);
    }

    /** Reports a state that should not happen, with the stack of the caller. */
    public static void bug() {
        // Prints the caller's stack only; execution goes on.
        new Throwable("ice: bug").printStackTrace();
    }
}
