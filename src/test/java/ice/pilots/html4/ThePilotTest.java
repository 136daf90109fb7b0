/*
 * Loads pages into the "main" viewport and checks what the html pilot builds: the title and its
 * property events, charset decoding from meta tags, text nodes with break offsets and a pre flag,
 * persistent DOM listeners that outlive a document, and a target _top link followed from inside a
 * frame. The listener set up in the initializer feeds two queues: titles gets each "title" value,
 * and ends gets every contentLoading value other than request, connect and begin. load clears
 * titles first so a test sees only its own titles, then asserts that the next value reaching ends
 * is "end".
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ice.browser.ParseTreePrinterTest;
import ice.storm.StormBase;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThePilotTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final StormBase base = new StormBase();
    private final LinkedBlockingQueue<String> titles = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<PropertyChangeEvent> ends = new LinkedBlockingQueue<>();

    {
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "title")
                titles.add((String)e.getNewValue());
            // The progress states are filtered out, so whatever arrives next, "end" or any other
            // state, ends the wait in load, which then requires "end".
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() != "request"
                && e.getNewValue() != "connect" && e.getNewValue() != "begin")
                ends.add(e);
        }, null);
    }

    @After
    public void tearDown() {
        base.dispose();
    }

    private DDocument load(String url) throws Exception {
        titles.clear();
        base.renderContent(url, null, "main");
        PropertyChangeEvent e = ends.poll(20, TimeUnit.SECONDS);
        assertNotNull("load did not end", e);
        assertEquals("end", e.getNewValue());
        return ((ThePilot)base.findViewportByName("main").getPilot()).getDDocument();
    }

    private String page(String name, String charset, String title) throws Exception {
        File f = tmp.newFile(name);
        // The meta tag declares the same charset that the bytes are encoded in, so the decoded
        // title must match the string passed in.
        Files.write(f.toPath(), ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
            + charset + "\"><title>" + title + "</title></head><body><p>x</body></html>").getBytes(charset));
        return f.toURI().toURL().toString();
    }

    @Test
    public void aboutGivesItsTitle() throws Exception {
        DDocument doc = load("about:");
        assertEquals("About:", doc.getTitle());
        // Loading about: fires the title property twice, first empty and then "About:".
        assertEquals("[, About:]", titles.toString());
        assertEquals("BODY", doc.getBody().getTagName());
    }

    @Test
    public void aPageWithoutTitleHasNone() throws Exception {
        load("about:");
        File f = tmp.newFile("n.html");
        Files.write(f.toPath(), "<p>no title".getBytes());
        load(f.toURI().toURL().toString());
        // A page without a title element fires the title property with an empty string.
        assertEquals("", titles.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void metaCharsetDecodesAccents() throws Exception {
        assertEquals("Caf\u00e9 na\u00efve", load(page("l.html", "ISO-8859-1", "Caf\u00e9 na\u00efve")).getTitle());
        // the default encoding is ISO 8859-1, so this one is lexed again in UTF-8
        assertEquals("\u20ac \u00e9", load(page("u.html", "UTF-8", "\u20ac \u00e9")).getTitle());
    }

    @Test
    public void textNodesCarryBreaksAndPre() throws Exception {
        File f = tmp.newFile("t.html");
        Files.write(f.toPath(), "<p>a  b\n c </p><pre>\nx\n y\n</pre>".getBytes());
        DElement body = (DElement)load(f.toURI().toURL().toString()).getBody();
        // body.first.first is the paragraph's text node and body.last.first the pre's.
        DTextNode p = (DTextNode)body.first.first, pre = (DTextNode)body.last.first;
        // Runs of whitespace, including the newline, collapse to one space, and the trailing space
        // is dropped: "a  b\n c " becomes "a b c".
        assertEquals("a b c", p.toString());
        assertEquals("[2, 4]", Arrays.toString(p.breakOffset));
        // The newline straight after the pre tag is dropped; the rest keeps its newlines and
        // indentation.
        assertEquals("x\n y\n", pre.toString());
        // The newlines sit at offsets 1 and 4 of "x\n y\n", and the stored values are minus one
        // past each.
        assertEquals("[-2, -5]", Arrays.toString(pre.breakOffset));
        assertEquals(true, pre.isPre && !p.isPre);
    }

    @Test
    public void persistentListenersHearEachDocumentOnce() throws Exception {
        load("about:blank");
        ThePilot pilot = (ThePilot)base.findViewportByName("main").getPilot();
        LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        org.w3c.dom.events.EventListener l = e -> heard.add(e.getTarget());
        // The same listener, type and capture flag are registered twice; the count checked later
        // expects a single delivery.
        pilot.addPersistentDOMEventListener("change", l, true);
        pilot.addPersistentDOMEventListener("change", l, true);
        // The listener was added while about:blank was shown and must still hear events in the
        // document loaded next.
        DDocument doc = load("about:");
        DElement h2 = (DElement)doc.getElementsByTagName("h2").item(0);
        doc.processEvent(18, h2);
        // Exactly one event reaches the listener, and its target is the h2.
        assertEquals(1, heard.size());
        assertSame(h2, heard.poll());
    }

    @Test
    public void linkToTopLoadsIntoTheTopViewport() throws Exception {
        Files.write(tmp.newFile("f.html").toPath(), "<a href=\"b.html\" target=\"_top\">top</a>".getBytes());
        File top = tmp.newFile("top.html");
        Files.write(top.toPath(), "<frameset><frame src=\"f.html\"></frameset>".getBytes());
        String b = page("b.html", "UTF-8", "B");
        load(top.toURI().toURL().toString());
        // The first end event was the frameset's; this one is the frame's page.
        assertNotNull(ends.poll(20, TimeUnit.SECONDS)); // the frame's page
        // The frame's viewport is the first child of "main".
        ThePilot frame = (ThePilot)base.findViewportByName("main").getFirstChild().getPilot();
        Rectangle r = new Rectangle();
        Component c = frame.getDocPane().getComponent(0);
        EventQueue.invokeAndWait(() -> {
            ((DElement)frame.getDDocument().getElementsByTagName("a").item(0)).hack_box.findBoundingBox(r);
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
        });
        assertNotNull(ends.poll(20, TimeUnit.SECONDS));
        // target _top replaces the frameset, so "main" itself now shows b.html.
        assertEquals(b, base.findViewportByName("main").getLocation());
    }
}
