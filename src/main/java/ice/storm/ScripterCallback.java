package ice.storm;

/**
 * The program's side of scripting: dialogs, error reports and the script time limit.
 */
public interface ScripterCallback {

    /**
     * Asked when a script closes its window; openedByScript tells whether a script opened that
     * window.
     */
    boolean allowScriptClose(Viewport vp, boolean openedByScript);

    /** The time limit of a script in ms; 0 turns the check off. */
    long getMaxScriptRunningTime();

    /** True stops the script. */
    boolean interruptLongRunningScript(Viewport vp, long scriptRunningTime);

    void reportScriptError(Viewport vp, boolean justWarning, String errorMessage,
                           String url, int lineNumber, String lineSource, int lineOffset);

    void scriptAlert(Viewport vp, String msg);

    boolean scriptConfirm(Viewport vp, String msg);

    String scriptPrompt(Viewport vp, String msg, String defVal);

    void scriptPrint(Viewport vp);
}
