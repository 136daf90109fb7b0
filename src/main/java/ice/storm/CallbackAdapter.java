package ice.storm;

import ice.util.security.BoxedCode;

/**
 * Calls of the ScripterCallback boxed for SecurityKit, so that they run with the browser's
 * rights while a script runs.
 */
public class CallbackAdapter {

    /** Runs to Boolean.TRUE when the script is to stop; FALSE without a callback. */
    public static BoxedCode box_interruptLongRunningScript(final ScripterCallback c, final Viewport vp,
                                                           final long ms) {
        return new BoxedCode() {
            public Object run() {
                return c != null && c.interruptLongRunningScript(vp, ms) ? Boolean.TRUE : Boolean.FALSE;
            }
        };
    }
}
