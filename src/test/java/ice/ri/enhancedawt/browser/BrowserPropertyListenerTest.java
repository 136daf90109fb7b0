/*
 * Checks that the shared BrowserPropertyListener passes page-loading events from a StormBase
 * engine to listeners registered per viewport, and that hint events lead to script alerts. A
 * Recorder that implements four listener interfaces turns each callback into a string on a
 * blocking queue. `until` drains that queue in order up to a named event, so each test compares a
 * whole sequence at once. Listeners are registered while the engine builds a viewport's top-level
 * container, the first point where its id is at hand. Pages are temporary files, loaded by their
 * file URLs.
 */
package ice.ri.enhancedawt.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ice.browser.ParseTreePrinterTest;
import ice.ri.enhancedawt.browser.event.ContentLoadingListener;
import ice.ri.enhancedawt.browser.event.LocationListener;
import ice.ri.enhancedawt.browser.event.NavigationListener;
import ice.ri.enhancedawt.browser.event.TitleListener;
import ice.storm.Hint;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Proxy;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserPropertyListenerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the Recorder and by the proxy callback in the second test, which may run on engine
     * threads; a blocking queue lets `until` wait for them.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Each callback adds exactly one string: fixed words for the loading stages, "done/total" for
     * progress, the raw location, title or error message, and "back"/"fwd" with a flag.
     */
    class Recorder implements ContentLoadingListener, LocationListener, NavigationListener, TitleListener {
        public void contentLoadingRequest(String url) { events.add("request"); }
        public void contentLoadingConnect() { events.add("connect"); }
        public void contentLoadingBegin() { events.add("begin"); }
        public void setContentLoadingProgress(int done, int total) { events.add(done + "/" + total); }
        public void contentLoadingEnd() { events.add("end"); }
        public void contentLoadingError(String message) { events.add(message); }
        public void contentLoadingStop() { events.add("stop"); }
        public void setDocumentLocation(String location) { events.add(location); }
        public void setBackEnabled(boolean enabled) { events.add("back " + enabled); }
        public void setFwdEnabled(boolean enabled) { events.add("fwd " + enabled); }
        public void setDocumentTitle(String title) { events.add(title); }
    }

    /**
     * Writes the text as ISO-8859-1 bytes, so each character is one byte and the reported progress
     * total equals the character count; returns the file URL, the same string setDocumentLocation
     * later reports.
     */
    private String page(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.toURI().toURL().toString();
    }

    /** The events up to the one named, each once (a page may report its progress again). */
    private Set<String> until(String last) throws Exception {
        Set<String> got = new LinkedHashSet<>();
        // The update clause runs after the body, so the "" seed is never added, while the named
        // event is added before the condition ends the loop; the LinkedHashSet keeps arrival order
        // and drops repeats.
        for (String e = ""; !e.equals(last); got.add(e)) {
            // Waits at most 20 seconds for each event; a null here fails the test and prints what
            // had arrived.
            e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("events so far: " + got, e);
        }
        return got;
    }

    @Test
    public void listenersHearTheLoadingOfPages() throws Exception {
        final BrowserPropertyListener bpl = BrowserPropertyListener.getInstance();
        final Recorder r = new Recorder();
        StormBase base = new StormBase();
        // Registration happens before the superclass builds the container, so events for this
        // viewport already find the Recorder when loading begins.
        base.setViewportCallback(new ParseTreePrinterTest.Callback() {
            public Container createTopLevelContainer(Viewport vp) {
                bpl.addContentLoadingListener(r, vp.getId());
                bpl.addLocationListener(r, vp.getId());
                bpl.addNavigationListener(r, vp.getId());
                bpl.addTitleListener(r, vp.getId());
                return super.createTopLevelContainer(vp);
            }
        });
        // Gives the listener the engine's history, whose state shows up as the "back"/"fwd"
        // entries.
        bpl.setHistoryManager(base.getHistoryManager());
        // Without this subscription no engine property change reaches the listener, and `until`
        // would time out.
        base.addPropertyChangeListener(bpl, null);
        String one = page("one.html", "<title>One</title>Hello"), two = page("two.html", "<title>Two</title>");
        base.renderContent(one, null, "main");
        // 23/23 is the byte count of "<title>One</title>Hello" (7 + 3 + 8 + 5); back is false
        // because nothing precedes the first page.
        assertEquals("[request, connect, begin, " + one + ", , 23/23, One, back false, fwd false, end]",
                     until("end").toString());
        base.renderContent(two, null, "main");
        // 18/18 is "<title>Two</title>" (7 + 3 + 8); back is now true because page one is behind
        // it in history.
        assertEquals("[request, connect, begin, " + two + ", , 18/18, Two, back true, fwd false, end]",
                     until("end").toString());
        base.dispose();
    }

    @Test
    public void eachHintAlertsOncePerHostAndTypeAndOneWithoutATypeStopsNoneAfterIt() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        // A dynamic proxy records the name of every ScripterCallback method called and returns
        // null, so the expected list also shows that no other callback was used.
        base.setScripterCallback((ScripterCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ScripterCallback.class}, (p, m, a) -> {
                events.add(m.getName());
                return null;
            }));
        // This is the HintDisplayer of this package; the one called in the loop below lives in
        // ice.browser.
        HintDisplayer.setBase(base);
        // A small plain-text viewport that serves as the source of each hint event.
        Viewport vp = PrintKit.load(base, "text/plain", "x");
        // Three hints for one host, the first without a type and two with "a/b"; each goes through
        // both the listener and the display call, six deliveries in all.
        for (String type : new String[] {null, "a/b", "a/b"}) {
            Hint hint = new Hint("http://hints.example/f", type, null);
            BrowserPropertyListener.getInstance().propertyChange(new PropertyChangeEvent(vp, "hint", null, hint));
            ice.browser.HintDisplayer.display(hint, base, vp);
        }
        // Six deliveries give exactly four alerts, so some repeated deliveries must raise no
        // alert.
        assertEquals("[scriptAlert, scriptAlert, scriptAlert, scriptAlert]", events.toString());
        base.dispose();
    }
}
