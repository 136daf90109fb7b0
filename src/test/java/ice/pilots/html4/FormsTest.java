/*
 * Drives a whole StormBase browser against a local HttpServer on a free port, checking forms and
 * framesets end to end. The pages map chooses the HTML served per path, and every request is
 * recorded as its method and URI, its content type and its body. Each finished load queues the
 * viewport's name and location in ends, which the tests poll to wait for loads. All viewports
 * render into one panel of a visible frame. Tests then find the AWT controls in that panel, change
 * or press them on the event thread, and check the recorded request, the DOM or the component
 * sizes.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Forms submitted and reset through their controls in the page, and framesets. */
public class FormsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first %s takes extra form attributes, the second extra controls placed before the
     * closing tag; checkbox d is unchecked and the reset button has no name, so neither is sent.
     */
    private static final String FORM = "<form action=\"/r\"%s><input name=q value=\"a b\">"
        + "<input type=checkbox name=c value=yes checked><input type=checkbox name=d>"
        + "<select name=s><option>one<optgroup label=g><option value=T>two</optgroup></select>"
        + "<input type=submit name=go value=Go><input type=reset>%s</form>";

    private final StormBase base = new StormBase();
    /**
     * One entry per finished load, as the viewport name, a space and its location.
     */
    private final LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<>();
    /** requests: "METHOD uri" to the body */
    private final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    /**
     * Paths not in the map are served "<p>done".
     */
    private final HashMap<String, String> pages = new HashMap<>();
    private final Frame frame = new Frame();
    private final Panel panel = new Panel();
    private HttpServer server;
    private String root;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String uri = x.getRequestURI().toString(), type = x.getRequestHeaders().getFirst("Content-Type");
            // The body is read before responding and decoded as ISO-8859-1, so each byte,
            // including those of an uploaded file, maps to one char.
            requests.add(new String[] {x.getRequestMethod() + " " + uri, type,
                                       new String(x.getRequestBody().readAllBytes(), "ISO-8859-1")});
            String page = pages.getOrDefault(x.getRequestURI().getPath(), "<p>done");
            x.getResponseHeaders().set("Content-Type", "text/html");
            // The length in chars equals the byte count because ISO-8859-1 writes one byte per
            // char.
            x.sendResponseHeaders(200, page.length());
            x.getResponseBody().write(page.getBytes("ISO-8859-1"));
            x.close();
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        // The frame is made visible on the event thread before any viewport asks for a container.
        EventQueue.invokeAndWait(() -> {
            frame.add(panel);
            frame.setSize(420, 320);
            frame.setVisible(true);
        });
        base.setViewportCallback(new ViewportCallback() {
            public void init(StormBase b) {
            }

            public Container createTopLevelContainer(Viewport vp) {
                // Every viewport, frames included, is given this same panel.
                return panel;
            }

            public void disposeTopLevelContainer(Viewport vp) {
            }

            public void processViewportMessage(Viewport vp, String n, Object a, Object v) {
            }
        });
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end")
                ends.add(((Viewport)e.getSource()).getName() + " " + ((Viewport)e.getSource()).getLocation());
        }, null);
    }

    @After
    public void tearDown() throws Exception {
        base.dispose();
        server.stop(0);
        EventQueue.invokeAndWait(frame::dispose);
    }

    private ThePilot load(String path) throws Exception {
        base.renderContent(root + path, null, "main");
        assertNotNull("load did not end", ends.poll(20, TimeUnit.SECONDS));
        // Drops the request made by the load itself, so later polls see only what the controls
        // send.
        requests.clear();
        // Two empty tasks let events posted by the load, and those they post in turn, run before
        // the pilot is read.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
        return (ThePilot)base.findViewportByName("main").getPilot();
    }

    /** The components of the page's controls, in the canvas of its pane once it is painted. */
    private static <T extends Component> T find(ThePilot p, Class<T> c, int index) throws Exception {
        Component[] r = new Component[1];
        // Retries for about five seconds, 50 tries 100 ms apart, until the pane has been painted
        // and holds the control.
        for (int n = 0; n < 50 && r[0] == null; n++, Thread.sleep(100)) EventQueue.invokeAndWait(() -> {
            int i = index;
            // Walks the pane's first child, then each panel in it; index counts the matching
            // components in that order.
            for (Component panel : ((Container)p.getDocPane().getComponent(0)).getComponents())
                for (Component w : ((Container)panel).getComponents())
                    if (c.isInstance(w) && i-- == 0)
                        r[0] = w;
        });
        assertNotNull(c.getSimpleName() + " " + index + " not in the page", r[0]);
        return c.cast(r[0]);
    }

    private static void press(Button b) throws Exception {
        // Sends the action event straight to the button, as a click would.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    private DInputElement input(ThePilot p, String name) {
        return (DInputElement)p.getDDocument().getElementsByName(name).item(0);
    }

    /** Submits the form of the page with its submit button; the request the server had. */
    private String[] submit(String attrs, String more) throws Exception {
        pages.put("/f", String.format(FORM, attrs, more));
        ThePilot p = load("/f");
        DSelectElement s = (DSelectElement)p.getDDocument().getElementsByName("s").item(0);
        // Selects option two, value T, through the DOM; the Choice is then checked to follow it.
        EventQueue.invokeAndWait(() -> s.setSelectedIndex(1));
        assertEquals("the choice follows the select", 1, find(p, Choice.class, 0).getSelectedIndex());
        press(find(p, Button.class, 0));
        String[] r = requests.poll(20, TimeUnit.SECONDS);
        assertNotNull("no request", r);
        // Also waits for the load of the result page to end.
        assertNotNull(ends.poll(20, TimeUnit.SECONDS));
        return r;
    }

    @Test
    public void getPutsTheControlsInTheQuery() throws Exception {
        String[] r = submit("", "");
        // "a b" is encoded as a+b, the unchecked box and the unnamed reset button are left out,
        // and the submit button's name and value are sent.
        assertEquals("GET /r?q=a+b&c=yes&s=T&go=Go", r[0]);
        assertTrue(base.findViewportByName("main").getLocation().endsWith("/r?q=a+b&c=yes&s=T&go=Go"));
    }

    @Test
    public void postSendsTheControlsUrlencoded() throws Exception {
        String[] r = submit(" method=POST", "");
        assertEquals("POST /r", r[0]);
        assertEquals("application/x-www-form-urlencoded", r[1]);
        assertEquals("q=a+b&c=yes&s=T&go=Go", r[2]);
    }

    @Test
    public void multipartPostCarriesTheFile() throws Exception {
        File f = tmp.newFile("up.txt");
        Files.write(f.toPath(), "file bytes\r\n\u00ff".getBytes("ISO-8859-1"));
        pages.put("/f", String.format(FORM, " method=post enctype=multipart/form-data", "<input type=file name=f>"));
        ThePilot p = load("/f");
        EventQueue.invokeAndWait(() -> input(p, "f").setValue(f.getPath()));
        // TextField 1 is the file input's field, because the text input q is 0.
        assertEquals(f.getPath(), find(p, TextField.class, 1).getText());
        press(find(p, Button.class, 0));
        String[] r = requests.poll(20, TimeUnit.SECONDS);
        assertNotNull(r);
        assertTrue(r[1], r[1].startsWith("multipart/form-data; boundary="));
        String b = "--" + r[1].substring(r[1].indexOf('=') + 1);
        // Parts follow document order, with the file last. The select was not changed here, so the
        // option without a value sends its text "one". The file's CRLF and 0xff byte arrive
        // unchanged before the closing boundary.
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\na b\r\n"
                     + b + "\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\nyes\r\n"
                     + b + "\r\nContent-Disposition: form-data; name=\"s\"\r\n\r\none\r\n"
                     + b + "\r\nContent-Disposition: form-data; name=\"go\"\r\n\r\nGo\r\n"
                     + b + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\n"
                     + "Content-Type: text/plain\r\n\r\nfile bytes\r\n\u00ff\r\n" + b + "--\r\n", r[2]);
    }

    @Test
    public void submitHandlerReturningFalseCancels() throws Exception {
        pages.put("/f", String.format(FORM, " onsubmit=\"return false\"", ""));
        ThePilot p = load("/f");
        press(find(p, Button.class, 0));
        // Waits one second for a request that should never come, then checks the page did not
        // change.
        assertEquals(null, requests.poll(1, TimeUnit.SECONDS));
        assertEquals(root + "/f", base.findViewportByName("main").getLocation());
    }

    @Test
    public void resetRestoresTheInitialValues() throws Exception {
        pages.put("/f", String.format(FORM, "", "<textarea name=t>first</textarea>"));
        ThePilot p = load("/f");
        TextField q = find(p, TextField.class, 0);
        Checkbox c = find(p, Checkbox.class, 0);
        DSelectElement s = (DSelectElement)p.getDDocument().getElementsByName("s").item(0);
        EventQueue.invokeAndWait(() -> {
            q.setText("typed");
            input(p, "t").setValue("other");
            input(p, "c").setChecked(false);
            s.setSelectedIndex(1);
        });
        // Lets events posted by the changes reach the DOM before it is read.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("typed", input(p, "q").getValue());
        assertEquals(false, c.getState());
        // Button 1 is the reset button; the submit button is 0.
        press(find(p, Button.class, 1));
        EventQueue.invokeAndWait(() -> { });
        assertEquals("a b", input(p, "q").getValue());
        assertEquals("a b", q.getText());
        assertEquals("first", input(p, "t").getValue());
        assertTrue(input(p, "c").getChecked() && c.getState());
        assertEquals(0, s.getSelectedIndex());
        assertEquals(0, find(p, Choice.class, 0).getSelectedIndex());
    }

    @Test
    public void optionsAfterAnEmptyGroupAreListedAndSent() throws Exception {
        pages.put("/f", "<form action=\"/r\"><select name=s><optgroup label=e></optgroup><option>one"
                  + "<optgroup label=g></optgroup><option value=T>two</select><input type=submit></form>");
        ThePilot p = load("/f");
        DSelectElement s = (DSelectElement)p.getDDocument().getElementsByName("s").item(0);
        // The empty groups add no entries, so only the two options count.
        assertEquals(2, s.getLength());
        assertEquals(2, find(p, Choice.class, 0).getItemCount());
        EventQueue.invokeAndWait(() -> s.setSelectedIndex(1));
        press(find(p, Button.class, 0));
        assertEquals("GET /r?s=T", requests.poll(20, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void radioButtonsOfOneNameShowOneChecked() throws Exception {
        pages.put("/f", "<form><input type=radio name=r value=A checked><input type=radio name=r value=B>"
                  + "<input type=reset></form>");
        ThePilot p = load("/f");
        Checkbox a = find(p, Checkbox.class, 0), b = find(p, Checkbox.class, 1);
        // Sends the state change of checking B, as a click on it would.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ItemEvent(b, ItemEvent.ITEM_STATE_CHANGED, b, ItemEvent.SELECTED)));
        assertTrue(!a.getState() && b.getState());
        // The reset button is the page's only button, hence index 0.
        press(find(p, Button.class, 0));
        assertTrue(a.getState() && !b.getState());
    }

    @Test
    public void buttonShowsItsContentAndSendsItsValue() throws Exception {
        pages.put("/f", "<form action=/r><button name=b value=bv>Press me</button></form>");
        Button b = find(load("/f"), Button.class, 0);
        assertEquals("Press me", b.getLabel());
        press(b);
        assertEquals("GET /r?b=bv", requests.poll(20, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void framesetColumnsAreChildViewports() throws Exception {
        pages.put("/fs", "<frameset cols=\"100,*\"><frame name=left src=a><frame name=right src=b></frameset>");
        pages.put("/a", "<p>page a <a href=c target=right>to the right</a>");
        pages.put("/c", "<p>page c");
        pages.put("/b", "<p>page b");
        base.renderContent(root + "/fs", null, "main");
        // Three loads end: the frameset and its two frames.
        for (int i = 0; i < 3; i++)
            assertNotNull(ends.poll(20, TimeUnit.SECONDS));
        EventQueue.invokeAndWait(() -> { });
        Viewport left = base.findViewportByName("left"), right = base.findViewportByName("right");
        assertEquals(base.findViewportByName("main"), left.getParent());
        assertEquals(root + "/a", left.getLocation());
        assertTrue(((ThePilot)left.getPilot()).getDDocument().getBody().getTextContent().startsWith("page a"));
        assertEquals(root + "/b", right.getLocation());
        int w = panel.getWidth();
        assertEquals(100, left.getContainer().getWidth());
        // Right starts at 105 and is w - 105 wide, so a 5-pixel divider lies between 100 and 105.
        assertEquals(w - 105, right.getContainer().getWidth());
        assertEquals(105, right.getContainer().getX());
        Component d = null;
        for (Component c : panel.getComponents())
            if (c instanceof FramesDivider && c.getWidth() > 0)
                d = c;
        assertEquals(100, d.getX());
        Component div = d;
        EventQueue.invokeAndWait(() -> {
            // Pressing at x 2 and dragging to x 32 moves the divider 30 pixels, so left grows from
            // 100 to 130 and right starts at 135.
            div.dispatchEvent(new MouseEvent(div, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 10, 1, false));
            div.dispatchEvent(new MouseEvent(div, MouseEvent.MOUSE_DRAGGED, 0, 0, 32, 10, 1, false));
        });
        assertEquals(130, left.getContainer().getWidth());
        assertEquals(w - 135, right.getContainer().getWidth());
        assertEquals(135, right.getContainer().getX());
        // a link whose target names a frame loads there, as a click on it does
        DElement a = (DElement)((ThePilot)left.getPilot()).getDDocument().getElementsByTagName("a").item(0);
        // Loads the link's resolved href into the viewport its target names, as a click on the
        // link does.
        base.renderContent(a.doc.resolveUrl(a.getAttribute("href")), null, a.getAttribute("target"));
        assertEquals("right " + root + "/c", ends.poll(20, TimeUnit.SECONDS));
        assertEquals(root + "/a", left.getLocation());
    }

    @Test
    public void percentagesOverTheRestShareItByWeight() throws Exception {
        // The first size, 200, is taken from 500; the other two share the remaining 300 by their
        // equal weights, 50 and 50, so each gets 150.
        int[] v = {200, 50, 50}, t = {0, 1, 1};
        FramesetInfo fs = new FramesetInfo(null, v, t, v, t, 0);
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < 9; i++) {
                FramesDivider d = new FramesDivider(null);
                // Zero-width dividers take no space from the layout, so the shares add up exactly.
                d.x_width = d.y_width = 0;
                fs.addChild(new FramesetInfo(null, new int[] {1}, new int[] {2}, new int[] {1}, new int[] {2}, 0), d);
            }
            fs.layout(0, 0, 500, 500);
        });
        // children fill the grid row by row: widths of the first row, heights of the first column
        assertEquals(150, fs.viewportSizes[2]);
        assertEquals(150, fs.viewportSizes[4]);
        assertEquals(150, fs.viewportSizes[7]);
        assertEquals(150, fs.viewportSizes[13]);
    }

    @Test
    public void nestedFramesetLeavesNoDividersBehind() throws Exception {
        pages.put("/fs", "<frameset cols=\"100,*\"><frame src=a><frame src=in></frameset>");
        pages.put("/in", "<frameset rows=\"50,*\"><frame src=a><frame src=a></frameset>");
        base.renderContent(root + "/fs", null, "main");
        // Five loads end: the outer frameset, its frame a, the inner frameset and its two frames.
        for (int i = 0; i < 5; i++)
            assertNotNull(ends.poll(20, TimeUnit.SECONDS));
        // Loading a plain page into main replaces the frameset, and no divider of either frameset
        // may remain in the shared panel.
        load("/a");
        for (Component c : panel.getComponents())
            assertTrue(c.toString(), !(c instanceof FramesDivider));
    }
}
