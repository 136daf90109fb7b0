/*
 * Runs the Swing browser end to end as a user would: `start` launches Main once for the class with
 * a temporary home folder and a plain-text start page. Every test then shares the first
 * BrowserWindow `w` and the static window manager `Main.wm`. Tests click menu items on the event
 * thread, answer dialogs found among the open windows or send mouse events. Then they poll with
 * `waitFor` until the interface reaches the expected state. Since state carries over between
 * tests, most begin by loading their own page, and those that change print or look-and-feel
 * settings set them back. Child JVMs observe usage output and exit codes, and loopback HTTP
 * servers supply slow or cacheable answers.
 */
package ice.ri.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ThePilot;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Swing browser as a user runs it: ice.ri.swing.Main on local pages (under Xvfb). */
public class MainTest {
    /**
     * Shared by all tests: `dir` holds the pages, `home` is passed to the browser as its home
     * folder, and page2's text is rewritten by the reload test.
     */
    static File dir, home, page1, page2;
    static BrowserWindow w;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("swingri").toFile();
        home = new File(dir, "home");
        page1 = new File(dir, "page.txt");
        page2 = new File(dir, "two.txt");
        // The é is written as two UTF-8 bytes, so settingDialogs can show it appears only once the
        // page is read as UTF-8.
        Files.write(page1.toPath(), "Hello plain text\ncaf\u00e9\n".getBytes(StandardCharsets.UTF_8));
        Files.write(page2.toPath(), "second page\n".getBytes(StandardCharsets.UTF_8));
        // Main.main returns while the browser keeps running on other threads, so the window
        // appears later and is waited for.
        Main.main(new String[] {"-home", home.getPath(), "-startpage", url(page1)});
        // first() is null until a window exists, and text(null) is "", so this can be polled
        // safely from the start.
        waitFor(() -> Main.wm.windows.size() == 1 && text(first()).startsWith("Hello"));
        w = first();
        waitFor(() -> w.getTitle().equals("page.txt - Browser"));
    }

    static String url(File f) {
        return f.toURI().toString();
    }

    static BrowserWindow first() {
        return Main.wm.windows.isEmpty() ? null : (BrowserWindow) Main.wm.windows.firstElement();
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        boolean ok = false;
        // Polls up to 200 times 50 ms apart, about ten seconds; the failure message carries the
        // window title and status text, or nothing while `w` is still null.
        for (int i = 0; i < 200 && !(ok = c.getAsBoolean()); i++) Thread.sleep(50);
        assertTrue(w == null ? "" : w.getTitle() + " | " + w.status.getText(), ok);
    }

    static void edt(Runnable r) throws Exception {
        // Runs the code on the event thread and blocks until it finishes, so the caller sees its
        // effects right away.
        SwingUtilities.invokeAndWait(r);
    }

    /** The text the text pilot shows in the window. */
    static String text(BrowserWindow bw) {
        // Takes the first JTextArea found depth-first in the content area, or "" when there is
        // none.
        JTextArea t = bw == null ? null : find(bw.content, JTextArea.class);
        return t == null ? "" : t.getText();
    }

    /**
     * Depth-first, parent before children, returning the first match, which may be `c` itself, or
     * null when none matches.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Starts the action as a click on its menu item, without waiting for a dialog it opens. */
    static void click(String action) {
        // invokeLater instead of invokeAndWait: an action that opens a modal dialog would
        // otherwise block the test thread until the dialog closed.
        AbstractButton b = w.item(action);
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    static JDialog dialog() throws Exception {
        // A one-element array because the lambda cannot assign a local; the last showing JDialog
        // in Window.getWindows() order is the one kept.
        JDialog[] d = new JDialog[1];
        waitFor(() -> {
            for (Window x : Window.getWindows()) {
                if (x instanceof JDialog && x.isShowing()) d[0] = (JDialog) x;
            }
            return d[0] != null;
        });
        return d[0];
    }

    /** Answers the open option pane: the input (if not null), then OK. */
    static void answer(Object input) throws Exception {
        JOptionPane p = find(dialog(), JOptionPane.class);
        edt(() -> {
            // Setting the value of a JOptionPane closes the dialog that holds it, just as pressing
            // OK does.
            if (input != null) p.setInputValue(input);
            p.setValue(JOptionPane.OK_OPTION);
        });
    }

    static void chooseFile(File f) throws Exception {
        JFileChooser fc = find(dialog(), JFileChooser.class);
        edt(() -> {
            // Selects the file, then approves, as a user picking it and pressing the approve
            // button.
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    static void load(String url) throws Exception {
        edt(() -> {
            // Clearing the status first keeps a "Done" left from an earlier load from satisfying
            // the wait below.
            w.setStatus(null);
            w.gotoLocation(url);
        });
        // Both conditions are needed: the location proves the new page was chosen, and "Done"
        // proves it finished loading.
        waitFor(() -> url.equals(w.mainview.getLocation()) && w.status.getText().equals("Done"));
    }

    @Test
    public void wrongUsagePrintsTheUsageInTheLanguageAndExits() throws Exception {
        String cp = System.getProperty("java.class.path");
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "-cp", cp, "ice.ri.swing.Main", "-home").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.startsWith("Usage: java ice.ri.swing.Main"));
        p = new ProcessBuilder(java, "-cp", cp, "ice.ri.swing.Main", "-language", "de", "-region", "AT", "-x", "y")
            .redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.startsWith("Aufruf: java ice.ri.swing.Main"));
    }

    /** Run in a child JVM: starts the browser, then chooses Quit. */
    public static class Quit {
        public static void main(String[] args) throws Exception {
            try {
                Main.main(args);
                w = first();
                click("quit");
                Thread.sleep(20000);
            } finally {
                System.exit(2);
            }
        }
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Quit.class.getName(), "-home", home.getPath(),
            "-startpage", url(page1)).redirectErrorStream(true).start();
        // Reading all output keeps the child from blocking on a full pipe and returns only once
        // the child closes its output.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void startPageHistoryReloadAndStop() throws Exception {
        load(url(page1));
        load(url(page2));
        assertEquals("second page\n", text(w));
        assertEquals("opens at the top", 0, find(w.content, JTextArea.class).getCaretPosition());
        // Back is enabled once page2 follows page1; after going back, Forward is enabled, and
        // after going forward again it is off.
        assertTrue(w.item("back").isEnabled());
        click("back");
        waitFor(() -> text(w).startsWith("Hello") && w.item("forward").isEnabled());
        click("forward");
        waitFor(() -> text(w).startsWith("second") && !w.item("forward").isEnabled());
        // Page2 keeps this new text for the rest of the run, so later tests accept either text for
        // it.
        Files.write(page2.toPath(), "changed\n".getBytes());
        click("reload");
        waitFor(() -> text(w).startsWith("changed"));

        // a server that never answers: the throbber runs and Stop is on until Stop is pressed
        try (ServerSocket server = new ServerSocket(0)) {
            Thread.sleep(500);
            // The still icon is kept by reference: a different object means the throbber is
            // animating, and the same object back means it stopped.
            Object logo = w.logo.getIcon();
            edt(() -> w.gotoLocation("http://127.0.0.1:" + server.getLocalPort() + "/slow"));
            // Blocks until the browser connects, so the request is surely in flight before Stop is
            // checked.
            Socket s = server.accept();
            waitFor(() -> w.item("stop").isEnabled() && w.logo.getIcon() != logo);
            click("stop");
            waitFor(() -> w.status.getText().equals("Stopped") && !w.item("stop").isEnabled());
            waitFor(() -> w.logo.getIcon() == logo);
            s.close();
        }
    }

    @Test
    public void theThrobberRunsWhenSwitchedOnWhileItShowsTheStillIcon() throws Exception {
        javax.swing.Icon still = new javax.swing.ImageIcon(), moving = new javax.swing.ImageIcon();
        // Each icon is a distinct object, so the reference comparison below tells which one the
        // button shows.
        javax.swing.JButton b = new javax.swing.JButton(still);
        ActivityThrobber t = new ActivityThrobber(b, new javax.swing.Icon[] {moving}, 10);
        Thread th = new Thread(t);
        // A daemon thread, so a throbber that never finishes cannot keep the JVM alive.
        th.setDaemon(true);
        edt(() -> {
            th.start();
            while (th.getState() != Thread.State.WAITING) Thread.onSpinWait(); // it waits for this EDT
            t.setAnimationStatus(true);
        });
        waitFor(() -> b.getIcon() == moving);
        // Switches the animation off again so the thread stops changing the button.
        t.setAnimationStatus(false);
    }

    /** A server on 127.0.0.1 whose every answer is given by the handler; its URL ends in "/". */
    static String serve(com.sun.net.httpserver.HttpHandler h) throws Exception {
        // Binding to port 0 picks a free port, which is read back from the bound address; backlog
        // 0 leaves the queue length to the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", h);
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    @Test
    public void stopShowsNothingMoreOfAPageWhoseBodyIsArriving() throws Exception {
        // This page's first word, "first", should still be the document's first word once the slow
        // page is stopped.
        File html = new File(dir, "first.html");
        Files.write(html.toPath(), "<html><body>first</body></html>".getBytes());
        load(url(html));
        CountDownLatch begun = new CountDownLatch(1), done = new CountDownLatch(1);
        String url = serve(ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html");
            // The declared length 15 * 7 = 105 bytes matches fifteen writes of the 7-byte
            // "<p>slow".
            ex.sendResponseHeaders(200, 15 * 7);
            try (OutputStream o = ex.getResponseBody()) {
                // In the update clause each chunk is flushed and then `begun` is released, so the
                // test waits for real body bytes; a 100 ms pause follows each chunk, about 1.5 s
                // in all.
                for (int i = 0; i < 15; i++, o.flush(), begun.countDown(), Thread.sleep(100)) o.write("<p>slow".getBytes());
            } catch (Exception e) {
            }
            done.countDown();
        });
        edt(() -> w.gotoLocation(url + "slow.html"));
        begun.await();
        // Lets a few more chunks arrive before Stop, so Stop comes while the body is arriving.
        Thread.sleep(300);
        click("stop");
        done.await();
        // Gives any work still queued time to finish before the document is read.
        Thread.sleep(500);
        String[] word = new String[1];
        edt(() -> word[0] = new Html4DocumentAccess((ThePilot) w.mainview.getPilot())
            .getText(Html4DocumentAccess.WORD_TYPE, 0));
        assertEquals("first", word[0]);
    }

    @Test
    public void reloadAsksTheServerForAPageFreshInTheCache() throws Exception {
        // With the cache on and the answer marked fresh for 300 seconds, only a reload that asks
        // the server again can bring the hit count to 2.
        Main.wm.cacheManager.useCache(true);
        // An array so the handler lambda, which runs on the server's thread, can count requests.
        int[] hits = {0};
        String url = serve(ex -> {
            hits[0]++;
            ex.getResponseHeaders().add("Cache-Control", "max-age=300");
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("cached".getBytes());
            ex.close();
        }) + "cached.txt";
        load(url);
        click("reload");
        waitFor(() -> hits[0] == 2);
    }

    @Test
    public void openSaveNewWindowAndClose() throws Exception {
        load(url(page1));
        click("openurl");
        answer(url(page2));
        // Page2 reads "second" or "changed", depending on whether the reload test ran first.
        waitFor(() -> text(w).startsWith("second") || text(w).startsWith("changed"));
        click("openfile");
        chooseFile(page1);
        waitFor(() -> text(w).startsWith("Hello"));

        click("newwindow");
        waitFor(() -> Main.wm.windows.size() == 2);
        // The new window is the last one in the manager's list; closing it through its own menu
        // must remove it from the list and dispose it.
        BrowserWindow w2 = (BrowserWindow) Main.wm.windows.lastElement();
        edt(() -> w2.item("close").doClick());
        waitFor(() -> Main.wm.windows.size() == 1 && !w2.isDisplayable());
    }

    @Test
    public void homeBookmarksCopyAndPaste() throws Exception {
        load(url(page1));
        click("sethome");
        // The properties are polled first; the file check follows, in which each ':' of the URL is
        // expected escaped as "\:".
        waitFor(() -> url(page1).equals(Main.wm.properties.getString("home.location")));
        String settings = new String(Files.readAllBytes(new File(home, PropertiesManager.SETTINGS).toPath()));
        assertTrue(settings, settings.contains("home.location=" + url(page1).replace(":", "\\:")));
        load(url(page2));
        click("home");
        waitFor(() -> text(w).startsWith("Hello"));

        // Counting first makes the check work whatever bookmarks earlier tests added; the file
        // line is expected as URL, tab, title.
        int n = Main.wm.bookmarks.size();
        click("addbookmark");
        waitFor(() -> Main.wm.bookmarks.size() == n + 1);
        assertTrue(new String(Files.readAllBytes(new File(home, WindowManager.BOOKMARKS).toPath()))
                   .endsWith(url(page1) + "\tpage.txt\n"));
        load(url(page2));
        // The new bookmark is expected at position 3 + n of the fifth menu, after three leading
        // components and the n older bookmarks.
        AbstractButton item = (AbstractButton) w.getJMenuBar().getMenu(4).getMenuComponent(3 + n);
        assertEquals("page.txt", item.getText());
        edt(() -> item.doClick());
        waitFor(() -> text(w).startsWith("Hello"));

        JTextArea t = find(w.content, JTextArea.class);
        // Selects characters 0 to 5, "Hello", which Copy must put on the system clipboard.
        edt(() -> t.select(0, 5));
        click("copy");
        waitFor(() -> "Hello".equals(clipboard()));
        // Paste must put the clipboard's text into the location field instead of loading it.
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("file:/x"), null));
        click("paste");
        waitFor(() -> w.location.getText().equals("file:/x"));
    }

    static String clipboard() {
        try {
            // Returns null when the clipboard is busy or holds no string, so a waitFor poll just
            // tries again.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void linkPopupItems() throws Exception {
        // the mouse over a link, then the popup trigger on it
        File html = new File(dir, "link.html");
        // The relative href resolves against the page's folder to page2's URL, which the status
        // line shows while the mouse is over the link.
        Files.write(html.toPath(), "<html><body><a href='two.txt'>a link to two</a></body></html>".getBytes());
        load(url(html));
        MouseManager mm = w.mouseManager;
        // The document canvas is found by the ending of its class name, the first such component
        // in the window.
        Component canvas = all(w.content, Component.class).stream()
            .filter(c -> c.getClass().getName().endsWith("DocCanvas")).findFirst().get();
        // A move to (14, 14) with no buttons and no clicks, a point inside the link text near the
        // page's top left.
        edt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 14, 14, 0, false)));
        waitFor(() -> url(page2).equals(w.status.getText()));
        load(url(html)); // the new document's link is found under the mouse as well
        edt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 14, 14, 0, false)));
        waitFor(() -> url(page2).equals(w.status.getText()));
        // The press is marked as the popup trigger and the click follows it, both with the right
        // button.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_CLICKED})
            edt(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, 0,
                java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 14, 14, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3)));
        waitFor(() -> mm.popup.isShowing() && url(page2).equals(mm.popup_link));
        edt(() -> mm.popup.setVisible(false));
        // Each popup item is chosen by position: 3 copies the link, 2 bookmarks it, 4 opens it in
        // a new window, 1 saves it, and 0 follows it.
        popup(3);
        waitFor(() -> url(page2).equals(clipboard()));
        int n = Main.wm.bookmarks.size();
        popup(2);
        waitFor(() -> Main.wm.bookmarks.size() == n + 1);
        assertEquals(url(page2), Main.wm.bookmarks.lastElement().toString());
        popup(4);
        waitFor(() -> Main.wm.windows.size() == 2);
        BrowserWindow w2 = (BrowserWindow) Main.wm.windows.lastElement();
        waitFor(() -> url(page2).equals(w2.mainview.getLocation()));
        edt(() -> w2.closeWindow());
        File saved = new File(dir, "link.txt");
        popup(1);
        chooseFile(saved);
        waitFor(() -> saved.length() == page2.length() && w.status.getText().startsWith("Saved"));
        // Checked before item 0 is used, showing that neither the right click nor the other popup
        // items navigated.
        assertEquals("the right-click only opened the popup", url(html), w.mainview.getLocation());
        popup(0);
        waitFor(() -> url(page2).equals(w.mainview.getLocation()));
    }

    static void popup(int i) {
        // Clicks later on the event thread without waiting, since the save item opens a modal file
        // chooser.
        AbstractButton b = (AbstractButton) w.mouseManager.popup.getComponent(i);
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    @Test
    public void settingDialogs() throws Exception {
        load(url(page1));
        click("encoding");
        // Reading page1 as UTF-8 turns its two é bytes into one character.
        answer("UTF-8");
        waitFor(() -> text(w).contains("caf\u00e9"));

        click("fonts");
        JDialog d = dialog();
        edt(() -> {
            find(d, JComboBox.class).setSelectedItem("Serif");
            // Serif at size 20 must reach the text area's font once OK is pressed.
            find(d, JSpinner.class).setValue(20);
        });
        answer(null);
        waitFor(() -> find(w.content, JTextArea.class).getFont().getSize() == 20);
        assertEquals("Serif", find(w.content, JTextArea.class).getFont().getFamily());

        click("emulation");
        answer("Internet Explorer 5.5");
        // The chosen emulation sets the system property to "ie" and is stored under
        // application.emulation.
        waitFor(() -> "ie".equals(System.getProperty("ice.browser.emulation")));
        assertEquals("ie", Main.wm.properties.getString("application.emulation"));

        click("cache");
        JDialog c = dialog();
        edt(() -> find(c, JCheckBox.class).setSelected(false));
        answer(null);
        // The default true means a missing key counts as "cache on"; only a stored false ends the
        // wait.
        waitFor(() -> !Main.wm.properties.getBoolean("cache.use", true));

        click("cookies");
        JDialog k = dialog();
        edt(() -> find(k, JCheckBox.class).setSelected(false));
        answer(null);
        // Turning cookies off removes the global cookie manager, and turning them on again
        // installs one, leaving cookies on for later tests.
        waitFor(() -> ice.net.HttpURLConnection.getGlobalCookieManager() == null);
        click("cookies");
        JDialog k2 = dialog();
        edt(() -> find(k2, JCheckBox.class).setSelected(true));
        answer(null);
        waitFor(() -> ice.net.HttpURLConnection.getGlobalCookieManager() != null);

        String old = UIManager.getLookAndFeel().getName();
        // Switches to whichever of Nimbus or Metal is not in use, then back, so later tests keep
        // the original look and feel.
        String other = old.equals("Nimbus") ? "Metal" : "Nimbus";
        click("lookandfeel");
        answer(other);
        waitFor(() -> other.equals(Main.wm.properties.getString("application.lookandfeel")));
        assertEquals(other, UIManager.getLookAndFeel().getName());
        click("lookandfeel");
        answer(old);
        waitFor(() -> old.equals(Main.wm.properties.getString("application.lookandfeel")));
    }

    @Test
    public void printPreviewAndPageSetup() throws Exception {
        load(url(page1));
        click("pagesetup");
        JDialog d = dialog();
        edt(() -> {
            // Clicks every button labelled Landscape or OK found in the dialog, in depth-first
            // order.
            for (AbstractButton b : all(d, AbstractButton.class)) {
                if (b.getText().equals("Landscape") || b.getText().equals("OK")) b.doClick();
            }
        });
        waitFor(() -> Main.wm.getStormPageFormat().getOrientation() == java.awt.print.PageFormat.LANDSCAPE);
        click("printpreview");
        JDialog p = dialog();
        assertTrue(p.getTitle(), p.getTitle().startsWith("Print preview"));
        // Sends the event a window's close button sends, closing the preview as a user would.
        edt(() -> p.dispatchEvent(new java.awt.event.WindowEvent(p, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !p.isShowing());
    }

    @Test
    public void printOfAPageWithFewerFramesThanTheSelectedIndexPrintsItsLast() throws Exception {
        load(url(page1));
        // Starts from an empty job list so the counts below belong to this test.
        PrintKit.jobs.clear();
        StormPageFormat f = Main.wm.getStormPageFormat();
        // Index 2 exceeds the frame count of both pages printed here: the plain-text page and the
        // two-frame frameset.
        f.setSelectedViewportIndex(2);
        try {
            click("print");
            assertEquals(1, PrintKit.printInDialog());
            File fs = new File(dir, "fs.html");
            // b.html breaks the page after its first paragraph, so printing this second frame
            // gives a result different from the plain page's 1.
            Files.write(new File(dir, "b.html").toPath(), "<p style=\"page-break-after:always\">one<p>two".getBytes());
            Files.write(fs.toPath(), "<frameset cols=\"50%,*\"><frame src=page.txt><frame src=b.html></frameset>".getBytes());
            edt(() -> w.gotoLocation(url(fs)));
            waitFor(() -> { // the frames' status lines follow the frameset's Done
                ice.storm.Viewport b = w.mainview.getFirstChild() == null ? null : w.mainview.getFirstChild().getNextSibling();
                org.w3c.dom.Document d = b != null && b.getPilot() instanceof ThePilot ? ((ThePilot) b.getPilot()).getDocument() : null;
                return d != null && d.getDocumentElement() != null // no root until parsing begins
                       && d.getDocumentElement().getTextContent().contains("two");
            });
            f.setFramePrintFormat(StormPageFormat.SELECTED_FRAME);
            click("print");
            assertEquals(2, PrintKit.printInDialog()); // the last frame, as Page Setup shows
        } finally {
            // Restores the defaults so later prints in the run are unaffected.
            f.setSelectedViewportIndex(0);
            f.setFramePrintFormat(StormPageFormat.ALL_FRAMES);
        }
    }

    static <T> java.util.List<T> all(Component c, Class<T> type) {
        // Every match in depth-first order, `c` itself included, unlike find, which stops at the
        // first.
        java.util.List<T> l = new java.util.ArrayList<>();
        if (type.isInstance(c)) l.add(type.cast(c));
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) l.addAll(all(k, type));
        }
        return l;
    }

    @Test
    public void htmlPageSourceSaveFindAndHelp() throws Exception {
        File html = new File(dir, "page.html");
        Files.write(html.toPath(), "<html><head><title>Test Page</title></head><body><p>Some words</p></body></html>".getBytes());
        load(url(html));
        waitFor(() -> w.getTitle().startsWith("Test Page - "));
        // The DOM view opens a second window whose text must include the body's words; it is
        // closed so later steps use `w` again.
        click("dom");
        waitFor(() -> Main.wm.windows.size() == 2 && text((BrowserWindow) Main.wm.windows.lastElement()).contains("Some words"));
        BrowserWindow dom = (BrowserWindow) Main.wm.windows.lastElement();
        edt(() -> dom.closeWindow());
        click("source");
        waitFor(() -> {
            for (Window x : Window.getWindows()) {
                // The source window showing the raw markup is disposed as soon as it is seen.
                if (x instanceof SourceWindow && x.isShowing() && ((SourceWindow) x).text.getText().startsWith("<html>")) {
                    x.dispose();
                    return true;
                }
            }
            return false;
        });
        File saved = new File(dir, "saved.html");
        click("save");
        chooseFile(saved);
        // Saving writes the same number of bytes the file has on disk.
        waitFor(() -> saved.length() == html.length() && w.status.getText().startsWith("Saved"));

        click("find");
        JDialog f = dialog();
        javax.swing.JTextField t = find(f, javax.swing.JTextField.class);
        // The second JLabel in depth-first order is the find status line.
        javax.swing.JLabel status = all(f, javax.swing.JLabel.class).get(1);
        edt(() -> {
            t.setText("Some");
            t.postActionEvent();
        });
        // Checked right after edt returns, because posting the action event runs the search within
        // that call; a single space means a match was found.
        assertEquals(" ", status.getText());
        click("copy");
        // The match is left selected in the page, so Copy yields "Some".
        waitFor(() -> "Some".equals(clipboard()));
        edt(() -> {
            t.setText("nowhere");
            t.postActionEvent();
        });
        assertEquals("Not found: nowhere", status.getText());
        edt(() -> f.dispose());

        click("helpindex");
        waitFor(() -> w.getTitle().startsWith("Help Contents - "));
        assertTrue(w.mainview.getLocation().endsWith("/help/index.html"));
        click("helpstart");
        waitFor(() -> w.getTitle().startsWith("Getting Started - "));
        click("helpusing");
        waitFor(() -> w.getTitle().startsWith("Using Help - "));
    }

    @Test
    public void about() throws Exception {
        click("about");
        JDialog d = dialog();
        assertEquals("About", d.getTitle());
        // The About dialog must close by itself within waitFor's roughly ten seconds.
        waitFor(() -> !d.isShowing());
    }
}
