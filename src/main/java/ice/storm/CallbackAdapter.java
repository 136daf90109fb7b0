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
        // A null callback is allowed: each boxed call then does nothing and answers as its comment
        // says.
        return new BoxedCode() {
            public Object run() {
                // The answer is always one of the two Boolean constants, never a new Boolean.
                return c != null && c.interruptLongRunningScript(vp, ms) ? Boolean.TRUE : Boolean.FALSE;
            }
        };
    }

    public static BoxedCode box_scriptAlert(final ScripterCallback c, final Viewport vp, final String msg) {
        return new BoxedCode() {
            public Object run() {
                // An alert has no answer, so run always returns null.
                if (c != null) c.scriptAlert(vp, msg);
                return null;
            }
        };
    }

    /** Runs to the user's answer; FALSE without a callback. */
    public static BoxedCode box_scriptConfirm(final ScripterCallback c, final Viewport vp, final String msg) {
        return new BoxedCode() {
            public Object run() {
                return c != null && c.scriptConfirm(vp, msg) ? Boolean.TRUE : Boolean.FALSE;
            }
        };
    }

    /** Runs to the text entered, or null (cancelled, or no callback). */
    public static BoxedCode box_scriptPrompt(final ScripterCallback c, final Viewport vp, final String msg,
                                             final String defVal) {
        return new BoxedCode() {
            public Object run() {
                // A cancel and a missing callback both come out as null, so callers cannot tell
                // them apart.
                return c == null ? null : c.scriptPrompt(vp, msg, defVal);
            }
        };
    }

    /**
     * Like box_scriptAlert, it runs only for its effect and always returns null.
     */
    public static BoxedCode box_scriptPrint(final ScripterCallback c, final Viewport vp) {
        return new BoxedCode() {
            public Object run() {
                if (c != null) c.scriptPrint(vp);
                return null;
            }
        };
    }

    /** Runs to TRUE when the window may close; FALSE without a callback. */
    public static BoxedCode box_allowScriptClose(final ScripterCallback c, final Viewport vp,
                                                 final boolean openedByScript) {
        return new BoxedCode() {
            public Object run() {
                // openedByScript reaches the callback unchanged; whether the window closes is the
                // callback's decision alone.
                return c != null && c.allowScriptClose(vp, openedByScript) ? Boolean.TRUE : Boolean.FALSE;
            }
        };
    }
}
