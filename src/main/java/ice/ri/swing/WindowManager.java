/*
 * Holds what every browser window shares and serves as the engine's viewport and scripter
 * callback. The constructor installs the URL handlers, the cache and the HTTP settings from the
 * properties before it creates the StormBase. Each top-level viewport the engine makes comes back
 * through createTopLevelContainer, which builds a BrowserWindow and adds it to windows. Script
 * callbacks find their window by walking a viewport up to its top and matching it in windows.
 * Bookmarks live in the bookmarks vector, and on each change the whole list is rewritten to the
 * home storage.
 */
package ice.ri.swing;

import ice.debug.Debug;
import ice.net.CacheManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.storm.StormBase;
import ice.storm.ScripterCallback;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.storm.print.StormPageFormat;
import ice.util.Defs;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The windows of the program and what they share: the engine, its HTTP stack, the page format,
 * the bookmarks (kept as "bookmarks.txt" in the home folder), the dialogs and the Java console.
 * It is the engine's callback, so every new top-level viewport gets a BrowserWindow.
 */
final class WindowManager implements ViewportCallback, ScripterCallback {
    /**
     * One bookmark per line, URL then a tab then the title, in UTF-8.
     */
    static final String BOOKMARKS = "bookmarks.txt";

    StormBase storm;
    PropertiesManager properties;
    Resources res;
    CacheManager cacheManager = new CacheManager();
    MemoryCache memoryCache = new MemoryCache();
    /**
     * The open BrowserWindows in creation order; disposeTopLevelContainer removes them and ends
     * the program once it is empty.
     */
    Vector windows = new Vector();
    Vector bookmarks = new Vector();
    private StormPageFormat pageFormat = new StormPageFormat();
    private Dialogs dialogs;
    private JFrame console;

    WindowManager(PropertiesManager pm) {
        properties = pm;
        res = pm.getResources();
        // the HTTP stack goes in before the first http URL is made
        try {
            // URL accepts a stream handler factory only once per JVM and throws an Error on a
            // second call, so a factory already set is left in place.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
        } catch (Error alreadySet) {
        }
        // cache.size counts thousands of bytes: the default 500 gives a 500000-byte memory cache,
        // and the long multiply keeps large values from overflowing int.
        memoryCache.setMaxSize(pm.getInt("cache.size", 500) * 1000L);
        cacheManager.addCache(memoryCache);
        cacheManager.useCache(pm.getBoolean("cache.use", true));
        HttpURLConnection.setCacheManager(cacheManager);
        ice.setup.net.SetupHTTP.init(pm.getStorage());
        // Cookies are refused by setting the global cookie manager to null.
        if (!pm.getBoolean("cookies.accept", true)) HttpURLConnection.setGlobalCookieManager(null);
        dialogs = new Dialogs(this);
        loadBookmarks();
        // Dialogs and bookmarks are ready before the engine and its callbacks exist.
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        storm.setViewportCallback(this);
        storm.setScripterCallback(this);
        // "dom:" URLs of the DOM viewer show the tree of this engine's viewports
        URLStreamHandlerFactory.addStreamHandler("dom", "ice.browser.DOMHandler");
        ice.browser.DOMHandler.base = storm;
    }

    /** Opens a new window on the URL. */
    void newWindow(String url) {
        // A null or empty URL clears a new "_blank" target to empty HTML instead of loading
        // anything.
        if (url == null || url.length() == 0) {
            storm.clearContent("text/html", "_blank");
        } else {
            storm.renderContent(url, null, "_blank");
        }
    }

    /** Opens a new window on the home page. */
    void newWindow() {
        newWindow(properties.getString("home.location"));
    }

    StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    void setStormPageFormat(StormPageFormat f) {
        if (f != null) pageFormat = f;
    }

    Dialogs getDialogs() {
        return dialogs;
    }

    BrowserWindow windowOf(Viewport vp) {
        for (int i = 0; i < windows.size(); i++) {
            BrowserWindow w = (BrowserWindow) windows.elementAt(i);
            // Matches each window's main viewport by identity, so a frame's viewport finds
            // nothing; the callbacks below therefore pass top(vp).
            if (w.mainview == vp) return w;
        }
        return null;
    }

    // bookmarks

    void addBookmark(String title, String url) {
        // A bookmark without a URL is dropped, since each saved line starts with the URL.
        if (url == null) return;
        bookmarks.addElement(new Bookmark(title, url));
        bookmarksChanged();
    }

    void removeBookmark(Bookmark b) {
        bookmarks.removeElement(b);
        bookmarksChanged();
    }

    /** Saves the bookmarks and rebuilds the bookmark menus. */
    void bookmarksChanged() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = (Bookmark) bookmarks.elementAt(i);
            // Newlines in a title become spaces so each bookmark stays one line; a tab inside a
            // title is kept and read back as part of it, because loading splits at the first tab.
            sb.append(b.url).append('\t').append(b.title.replace('\n', ' ')).append('\n');
        }
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
        try {
            properties.getStorage().set(BOOKMARKS, data, 0, data.length);
        } catch (IOException e) {
            if (Debug.ex) Debug.ex(e);
        }
        // Every open window rebuilds its bookmark menu from the shared vector.
        for (int i = 0; i < windows.size(); i++) {
            ((BrowserWindow) windows.elementAt(i)).updateBookmarks();
        }
    }

    private void loadBookmarks() {
        try {
            byte[] data = properties.getStorage().get(BOOKMARKS);
            // No saved file yet means no bookmarks.
            if (data == null) return;
            BufferedReader r = new BufferedReader(new StringReader(new String(data, StandardCharsets.UTF_8)));
            for (String line; (line = r.readLine()) != null; ) {
                int tab = line.indexOf('\t');
                if (tab > 0) bookmarks.addElement(new Bookmark(line.substring(tab + 1), line.substring(0, tab)));
            }
        } catch (IOException e) {
            if (Debug.ex) Debug.ex(e);
        }
    }

    /** A window that shows what the program writes to System.out and System.err from now on. */
    void showJavaConsole() {
        // The frame and the stream redirection are made once; later calls only show the same frame
        // again.
        if (console == null) {
            final JTextArea text = new JTextArea(24, 80);
            text.setEditable(false);
            console = new JFrame(res.str("console.title"));
            console.getContentPane().add(new JScrollPane(text));
            console.pack();
            // Autoflushing PrintStreams over a Tee keep the old streams working while each write
            // is copied into the area.
            System.setOut(new PrintStream(new Tee(System.out, text), true));
            System.setErr(new PrintStream(new Tee(System.err, text), true));
        }
        console.setVisible(true);
        console.toFront();
    }

    private static final class Tee extends OutputStream {
        private final OutputStream out;
        private final JTextArea text;

        Tee(OutputStream out, JTextArea text) {
            this.out = out;
            this.text = text;
        }

        public void write(int b) throws IOException {
            // A single byte goes through the array path as a one-byte chunk.
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Each chunk is decoded on its own with the platform default charset, and the append
            // is queued to the event thread because writes come from any thread.
            final String s = new String(b, off, len);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    text.append(s);
                }
            });
        }
    }

    /** Closes every window and ends the program. */
    void quit() {
        // The engine is disposed before the JVM exits.
        storm.dispose();
        System.exit(0);
    }

    // ViewportCallback

    public void init(StormBase base) {
    }

    public Container createTopLevelContainer(Viewport vp) {
        // The window is registered before it shows, so windowOf finds it for callbacks during its
        // first page; the returned container is the window's content area, handed back to the
        // engine.
        BrowserWindow w = new BrowserWindow(this, vp);
        windows.addElement(w);
        w.setVisible(true);
        return w.content;
    }

    /** The last window closed ends the program. */
    public void disposeTopLevelContainer(Viewport vp) {
        BrowserWindow w = windowOf(vp);
        if (w != null) {
            windows.removeElement(w);
            w.disposeWindow();
        }
        // The check runs even when no window matched the viewport.
        if (windows.isEmpty()) quit();
    }

    public void processViewportMessage(Viewport vp, String messageName, Object addArg, Object value) {
    }

    // ScripterCallback

    public boolean allowScriptClose(Viewport vp, boolean openedByScript) {
        // A window a script opened closes without asking; any other needs the user's OK.
        return openedByScript || confirm(vp, res.str("script.close"));
    }

    public long getMaxScriptRunningTime() {
        // 5000 ms unless the system property ice.scripters.timelimit gives another value.
        return Defs.sysPropertyInt("ice.scripters.timelimit", 5000);
    }

    public boolean interruptLongRunningScript(Viewport vp, long ms) {
        // The time is shown in whole seconds, rounded down: 12500 ms gives 12.
        return confirm(vp, res.format("script.longrunning", Long.valueOf(ms / 1000)));
    }

    public void reportScriptError(Viewport vp, boolean justWarning, String errorMessage, String url,
                                  int lineNumber, String lineSource, int lineOffset) {
        // The script error goes to the status line of the page's top-level window, if it has one.
        BrowserWindow w = windowOf(top(vp));
        if (w != null) w.setStatus(errorMessage + " (" + url + ":" + lineNumber + ")");
    }

    public void scriptAlert(Viewport vp, String msg) {
        JOptionPane.showMessageDialog(windowOf(top(vp)), msg);
    }

    public boolean scriptConfirm(Viewport vp, String msg) {
        return confirm(vp, msg);
    }

    public String scriptPrompt(Viewport vp, String msg, String defVal) {
        return JOptionPane.showInputDialog(windowOf(top(vp)), msg, defVal);
    }

    public void scriptPrint(Viewport vp) {
        BrowserWindow w = windowOf(top(vp));
        if (w != null) w.print();
    }

    private boolean confirm(Viewport vp, String msg) {
        // Only OK counts; Cancel or closing the dialog gives false.
        return JOptionPane.showConfirmDialog(windowOf(top(vp)), msg, "", JOptionPane.OK_CANCEL_OPTION)
            == JOptionPane.OK_OPTION;
    }

    private static Viewport top(Viewport vp) {
        while (vp != null && vp.getParent() != null) vp = vp.getParent();
        return vp;
    }
}
