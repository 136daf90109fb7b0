/*
 * Runs page scripts end to end: each test writes HTML, and sometimes a script file, to a temporary
 * folder, renders it in "main", waits for the load to end and then checks what the scripts left in
 * the DOM or the layout. The cases are document.write during parsing, inline handlers that change
 * the DOM and cancel a submit, onchange after a user selection, and the line reported for a script
 * error. The instance initializer installs the viewport callback and the load listener before any
 * test runs; the ends queue is shared between that listener and load.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.browser.ParseTreePrinterTest;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Panel;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Page scripts through the html pilot and the Rhino scripter. */
public class ScriptPageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final StormBase base = new StormBase();
    private final LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();

    {
        // Each viewport gets a 400 by 300 AWT panel as its top-level container, so the page has a
        // fixed size to lay out in.
        base.setViewportCallback(new ParseTreePrinterTest.Callback() {
            public Container createTopLevelContainer(Viewport vp) {
                Panel p = new Panel();
                p.setSize(400, 300);
                return p;
            }
        });
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end")
                ends.add(e);
        }, null);
    }

    @After
    public void tearDown() {
        base.dispose();
    }

    private DDocument load(String html) throws Exception {
        File f = tmp.newFile("page.html");
        Files.write(f.toPath(), html.getBytes("UTF-8"));
        base.renderContent(f.toURI().toString(), null, "main");
        // A null from poll means no end event came within 20 seconds.
        assertNotNull("load did not end", ends.poll(20, TimeUnit.SECONDS));
        return ((ThePilot)base.findViewportByName("main").getPilot()).getDDocument();
    }

    private static String text(DDocument doc, String id) {
        return doc.getElementById(id).getTextContent();
    }

    @Test
    public void documentWriteAddsParagraphsInPlace() throws Exception {
        // lib.js defines para, which the first script element loads through its src attribute.
        Files.write(tmp.newFile("lib.js").toPath(), "function para(s) { return '<p id=w>' + s + '</p>' }".getBytes());
        DDocument doc = load("<body><script src=lib.js></script><script>\n"
                             + "document.write(para(document.getElementsByTagName('script').length));"
                             + "</script><p id=after>after</body>");
        // When the inline script runs, only the two script elements parsed so far are in the tree,
        // so the count written is 2.
        assertEquals("2", text(doc, "w"));
        // The written markup is inserted where the script stands, ahead of the paragraph that is
        // parsed after it.
        assertSame(doc.getElementById("after"), doc.getElementById("w").getNextSibling());
    }

    @Test
    public void handlersRunAndFalseCancels() throws Exception {
        // The onsubmit attribute would return confirmed, which is true, but window.onload swaps in
        // a handler returning false, so the dispatch reports the submit as cancelled.
        DDocument doc = load("<body><p id=p>old</p><form id=f onsubmit='return confirmed'>"
                             + "<button id=b onclick=\"document.getElementById('p').firstChild.data = 'clicked';"
                             + " for (var i = 0; i < 9; i++) document.body.appendChild(document.createElement('p'))"
                             + ".appendChild(document.createTextNode(i))\">b</button>"
                             + "</form><script>var confirmed = true;"
                             + "window.onload = function() { document.getElementById('f').onsubmit = function() { return false } }"
                             + "</script>");
        DElement form = (DElement)doc.getElementById("f"), button = (DElement)doc.getElementById("b");
        boolean[] submit = new boolean[1];
        CSSLayout layout = doc.pilot.getCSSLayout();
        // Drains pending layout work first, so the height taken as the baseline is the settled
        // one.
        EventQueue.invokeAndWait(() -> { });
        int height = layout.getHeight();
        // Both events are dispatched on the event thread; the click rewrites the first paragraph
        // and appends nine new paragraphs to the body.
        EventQueue.invokeAndWait(() -> {
            button.dispatchEvent(new DEvent("click", button));
            submit[0] = form.dispatchEvent(new DEvent("submit", form));
        });
        // Lets the relayout caused by the appended paragraphs run before the height is compared.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("clicked", text(doc, "p"));
        assertTrue(layout.getHeight() > height);
        assertFalse(submit[0]);
    }

    @Test
    public void selectOnchangeReadsTheSelectedIndex() throws Exception {
        DDocument doc = load("<body><select id=s onchange=\"document.getElementById('p').firstChild.data"
                             + " = 'index ' + this.selectedIndex + ' of ' + this.options.length\">"
                             + "<option>a<option>b<option>c</select><p id=p>none</p>");
        DSelectElement select = (DSelectElement)doc.getElementById("s");
        // Index 2 is the third option; the onchange handler writes both the selected index and the
        // number of options, 3.
        EventQueue.invokeAndWait(() -> select.setSelectedIndexByUser(2));
        EventQueue.invokeAndWait(() -> { });
        assertEquals("index 2 of 3", text(doc, "p"));
    }

    @Test
    public void scriptErrorNamesTheLineOfThePage() throws Exception {
        List<Object> lines = new ArrayList<>();
        // A dynamic proxy stands in for ScripterCallback: it records argument 4 of each
        // reportScriptError call and returns 0L from methods declared to return long, because null
        // cannot be unboxed to a primitive.
        base.setScripterCallback((ScripterCallback)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ScripterCallback.class}, (p, m, a) -> {
                if (m.getName().equals("reportScriptError"))
                    lines.add(a[4]);
                return m.getReturnType() == long.class ? 0L : null;
            }));
        // the charset restarts the lexing; the error is on the page's 7th line, 6 from 0
        load("<html>\n<head><meta charset=utf-8>\n<script>var a = 1;</script>\n</head><body>\n"
             + "<script>\nvar b = 2;\nb();\n</script>");
        assertEquals("[6]", lines.toString());
    }
}
