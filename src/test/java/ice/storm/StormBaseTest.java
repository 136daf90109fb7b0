package ice.storm;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StormBaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StormBase base;
    private Callback callback = new Callback();
    private Vector events = new Vector();
    private LinkedBlockingQueue<PropertyChangeEvent> ends = new LinkedBlockingQueue<>();

    /** Each viewport gets a panel in a frame of its own. */
    static class Callback implements ViewportCallback {
        StormBase base;
        Hashtable frames = new Hashtable();

        public void init(StormBase b) {
            base = b;
        }

        public Container createTopLevelContainer(Viewport vp) {
            Frame f = new Frame(vp.getName());
            Panel p = new Panel();
            f.add(p);
            frames.put(vp.getId(), f);
            return p;
        }

        public void disposeTopLevelContainer(Viewport vp) {
            ((Frame) frames.remove(vp.getId())).dispose();
        }

        public void processViewportMessage(Viewport vp, String name, Object arg, Object value) {
        }
    }

    @Before
    public void setUp() {
        base = new StormBase();
        base.setViewportCallback(callback);
        // Names and values are compared with ==, as the programs' listeners do.
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String n = e.getPropertyName();
                Object v = e.getNewValue();
                if (n == "contentLoading" || n == "pilotLoading" || n == "history") {
                    events.add(n + "=" + (v == "request" || v == "connect" || v == "begin" || v == "end"
                                          || v == "error" || v == "stop" || v == "modified" ? v : "?"));
                } else if (n == "location" || n == "title" || n == "contentLoadingProgress") {
                    events.add(n + "=" + v);
                } else if (n == "hint") {
                    events.add(v);
                }
                if (n == "contentLoading" && (v == "end" || v == "error" || v == "stop")) {
                    ends.add(e);
                }
            }
        }, null);
    }

    @After
    public void tearDown() {
        base.dispose();
        assertTrue(callback.frames.isEmpty());
    }

    private PropertyChangeEvent waitForEnd() throws InterruptedException {
        PropertyChangeEvent e = ends.poll(20, TimeUnit.SECONDS);
        assertNotNull("load did not end", e);
        return e;
    }

    private String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.toURI().toURL().toString();
    }

    private String shownText(String target) {
        return ((TextArea) base.findViewportByName(target).getPilot().getComponent()).getText();
    }

    @Test
    public void rendersTextFileWithEventsInOrder() throws Exception {
        String url = file("hello.txt", "Hello storm");
        base.renderContent(url, null, "main");
        PropertyChangeEvent end = waitForEnd();
        Viewport vp = base.findViewportByName("main");
        assertSame(vp, end.getSource());
        assertSame(vp, base.findViewportByName(vp.getId()));
        assertTrue(vp.getPilot() instanceof ice.pilots.text.ThePilot);
        assertEquals("Hello storm", shownText("main"));
        assertEquals("[contentLoading=request, contentLoading=connect, contentLoading=begin, "
                     + "pilotLoading=begin, pilotLoading=end, location=" + url + ", "
                     + "contentLoadingProgress=hello.txt 11 11, title=hello.txt, "
                     + "history=modified, contentLoading=end]", events.toString());
    }

    @Test
    public void goesBackAndForward() throws Exception {
        base.renderContent(file("a.txt", "first"), null, "main");
        waitForEnd();
        base.renderContent(file("b.txt", "second"), null, "main");
        waitForEnd();
        HistoryManager h = base.getHistoryManager();
        String id = base.findViewportByName("main").getId();
        assertTrue(h.canGoBack(id));
        assertFalse(h.canGoForward(id));
        h.goBack(id);
        waitForEnd();
        assertEquals("first", shownText("main"));
        assertFalse(h.canGoBack(id));
        assertTrue(h.canGoForward(id));
        h.goForward(id);
        waitForEnd();
        assertEquals("second", shownText(id));
        assertFalse(h.canGoForward(id));
    }

    @Test
    public void missingFileEndsWithError() throws Exception {
        base.renderContent(new File(tmp.getRoot(), "none.txt").toURI().toURL().toString(), null, "main");
        PropertyChangeEvent e = waitForEnd();
        assertEquals("error", e.getNewValue());
        assertTrue(((ContentLoader) e.getOldValue()).getException().getCause() instanceof FileNotFoundException);
        assertNull(base.findViewportByName("main").getPilot());
    }

    @Test
    public void stopEndsALoadAndUnknownContentGivesAHint() throws Exception {
        PipedOutputStream out = new PipedOutputStream();
        ContentLoader l = new ContentLoader(null, new PipedInputStream(out), "text/plain");
        base.renderContent(l, "main");
        base.stopLoading("main");
        PropertyChangeEvent e = waitForEnd();
        assertEquals("stop", e.getNewValue());
        assertSame(l, e.getOldValue());
        base.renderContent(new ContentLoader(null, new ByteArrayInputStream(new byte[1]), "application/x-none"), "main");
        assertEquals("error", waitForEnd().getNewValue());
        // The stopped load's thread may still report, so the hint is looked for, not taken at a fixed place.
        Hint hint = null;
        for (Object o : events) {
            if (o instanceof Hint) {
                hint = (Hint) o;
            }
        }
        assertEquals("application/x-none", hint.getContentType());
    }

    @Test
    public void aboutUrlsAreServed() throws Exception {
        try (InputStream in = new URL("about:blank").openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("<title>Blank document</title>"));
        }
    }
}
