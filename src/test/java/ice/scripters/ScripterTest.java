/*
 * Tests the JavaScript scripter against a fresh StormBase per test, whose plain-text viewport "w"
 * is the script's window. The callback records each alert, confirm, prompt, error report and
 * interrupt request as a string in `calls`. Confirm answers true and prompt answers "Ann", and the
 * maximum running time is read from `timeLimit`, so a test sets the limit before it evaluates a
 * script.
 */
package ice.scripters;

import static org.junit.Assert.*;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.security.SecurityKit;

import java.awt.EventQueue;
import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TheScripter and the window object, over a viewport of a real engine. */
public class ScripterTest {
    final List<String> calls = new ArrayList<>();
    long timeLimit;
    StormBase base;
    Viewport vp;
    Scripter js;

    /**
     * Only the callback methods that record into `calls` show in the assertions; close requests
     * are refused and print does nothing.
     */
    ScripterCallback callback = new ScripterCallback() {
        public boolean allowScriptClose(Viewport v, boolean byScript) { return false; }
        public long getMaxScriptRunningTime() { return timeLimit; }
        public boolean interruptLongRunningScript(Viewport v, long ms) { calls.add("interrupt"); return true; }
        public void reportScriptError(Viewport v, boolean warn, String msg, String url, int line, String src, int col) {
            calls.add("error " + url + ":" + line);
        }
        public void scriptAlert(Viewport v, String msg) { calls.add("alert " + msg); }
        public boolean scriptConfirm(Viewport v, String msg) { calls.add("confirm " + msg); return true; }
        public String scriptPrompt(Viewport v, String msg, String def) { calls.add("prompt " + msg + " " + def); return "Ann"; }
        public void scriptPrint(Viewport v) { }
    };

    @Before
    public void setUp() {
        base = new StormBase();
        base.setScripterCallback(callback);
        base.clearContent("text/plain", "w");
        vp = base.findViewportByName("w");
        js = base.getScripterFactory().getScripter("text/javascript");
    }

    @After
    public void tearDown() {
        base.dispose();
    }

    /**
     * Runs a script in viewport "w" under the name "t.html" with 0 as its line argument.
     */
    Object eval(String s) {
        return js.eval(vp, s, "t.html", 0);
    }

    @Test
    public void dialogsReachTheCallback() {
        // Confirm returns true, so the prompt runs, and its answer "Ann" makes the second alert
        // "Ann!".
        eval("alert('hi'); if (confirm('sure?')) alert(prompt('name?', 'x') + '!')");
        base.renderContent("javascript:alert(document)", null, "w");
        // The last entry comes from the javascript: URL rendered into the same viewport; the
        // document it alerts shows as null.
        assertEquals("[alert hi, confirm sure?, prompt name? x, alert Ann!, alert null]", calls.toString());
    }

    @Test
    public void globalsLiveOnTheWindowAndReachTheDocument() {
        DynamicObject doc = new DynamicObject() {
            public Object getDynamicValue(String name, DynEnv env) {
                return name.equals("title") ? "T" : super.getDynamicValue(name, env);
            }
        };
        WindowObj.setDocument(vp, doc);
        // `n` is read back as a window property, and `top == self` holds for this single viewport.
        assertEquals("T 2 true", eval("var n = 2; document.x = 1; document.title + ' ' + window.n + ' ' + (top == self)"));
        // The script's 1 is stored on the document as a number whose double value is 1.0.
        assertEquals(1.0, ((Number) doc.getSlot("x", null)).doubleValue(), 0);
        WindowObj.setDocument(vp, new DynamicObject());
        // Once another document is set, the global `n` is gone.
        assertEquals("undefined", eval("typeof n"));
    }

    @Test
    public void setTimeoutRunsItsFunction() throws Exception {
        // Only the first timer should fire; the second is cleared before its 5 ms pass.
        eval("setTimeout(function() { alert('late') }, 10); var t = setTimeout('alert(1)', 5); clearTimeout(t)");
        Thread.sleep(300);
        // An empty task on the event thread makes anything queued there before it, such as the
        // timer's alert, run first.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("[alert late]", calls.toString());
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() {
        eval("var a = 1;\nvar b = ;");
        assertEquals("error t.html:1", calls.get(0));
    }

    @Test
    public void endlessLoopIsStopped() throws Exception {
        // 200 ms is the limit reported to the scripter through getMaxScriptRunningTime.
        timeLimit = 200;
        Object[] r = {""};
        EventQueue.invokeAndWait(() -> r[0] = eval("while (true) {}"));
        // The callback agrees to interrupt, and the stopped script then yields null, after exactly
        // one interrupt request.
        assertNull(r[0]);
        assertEquals("[interrupt]", calls.toString());
    }

    @Test
    public void scriptCannotReadLocalFiles() throws Exception {
        File f = File.createTempFile("secret", ".txt");
        Policy policy = Policy.getPolicy();
        assertNotNull(Debug.class.getName() + Debug.ex); // loaded as the program does, before any script
        SecurityKit.installDefaultSecurityManager();
        try {
            assertTrue(f.exists());
            Object r = eval("new java.io.File('" + f.getPath() + "').exists()");
            // The file does exist, so the exception text in the result shows access was refused
            // instead of the file being absent.
            assertTrue(String.valueOf(r).contains("AccessControlException"));
        } finally {
            // Removes the security manager and restores the policy so later tests run without
            // them.
            System.setSecurityManager(null);
            Policy.setPolicy(policy);
            f.delete();
        }
    }
}
