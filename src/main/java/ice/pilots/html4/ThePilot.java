package ice.pilots.html4;

import ice.debug.Debug;
import ice.scripters.WindowObj;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.util.io.IOKit;
import ice.util.net.CookieSet;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.events.EventListener;

/**
 * The text/html pilot: lexes the content, builds its DDocument and fires the loading events.
 */
public class ThePilot extends Pilot {

    private DocPane docPane;
    private volatile DDocument ddoc;
    private ContentLoader loader;
    private Scripter scripter;
    private volatile boolean relayoutPending;
    private final ArrayList<Object[]> persistentListeners = new ArrayList<>();
    ObjectPool objectPool = new ObjectPool();
    final StormData sdata = new StormData();
    private volatile CSSLayout layout;
    private CSSLayout.DocCanvas canvas;
    private FramesetData frames;
    private MouseHandler mouse;

    public Component getComponent() {
        if (docPane == null) {
            // The pane, canvas and mouse handler are made together, on first use.
            docPane = new DocPane(canvas = new CSSLayout.DocCanvas(this));
            mouse = new MouseHandler(this, canvas);
        }
        return docPane;
    }

    /** True when the image is loaded; else it loads and reports to the observer. */
    static boolean prepareImage(Image img, ImageObserver observer) {
        // Sizes of -1 ask for the image's own size.
        return Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, observer);
    }

    /** Find in the document, selecting each match. */
    public Search getSearch() {
        return new Search(ddoc, layout);
    }

    CSSLayout getCSSLayout() {
        return layout;
    }

    TheView getView() {
        DDocument doc = ddoc;
        return doc == null ? null : (TheView)doc.view;
    }

    public void zoomChanged(int zoom) {
        CSSLayout l = layout;
        // The layout is captured now, and the zoom and relayout run on the event thread.
        if (l != null)
            EventQueue.invokeLater(() -> {
                l.setLayoutZoom(zoom);
                canvas.relayout();
            });
    }

    /** A printer that lays the document out again on pages, or null before a document. */
    public StormPrinter createPrinter() {
        DDocument doc = ddoc;
        return doc == null ? null : new ThePrinter(sdata, doc, new CSSMatcher(sdata, doc));
    }

    DocPane getDocPane() {
        return docPane;
    }

    public void setContent(ContentLoader loader) throws Exception {
        this.loader = loader;
        String type = loader.getContentType();
        // For example, "text/html; charset=UTF-8" gives "UTF-8". The 8 is the length of
        // "charset=".
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        String charset = i < 0 ? null : type.substring(i + 8).trim();
        DDocument doc = new DDocument(this, loader.getLocation());
        // The old pool is cleared before the new document gets a fresh one.
        objectPool.clear();
        objectPool = new ObjectPool();
        if (loader.getConnection() instanceof CookieSet)
            doc.cookies = (CookieSet)loader.getConnection();
        WindowObj.setDocument(getViewport(), doc);
        // Listeners meant for every document are attached before the document is published in
        // ddoc.
        synchronized (persistentListeners) {
            for (Object[] l : persistentListeners)
                doc.addEventListener((String)l[0], (EventListener)l[1], (Boolean)l[2]);
        }
        ddoc = doc;
        fireTitle("");
        TreeBuilder builder = new TreeBuilder(this, doc);
        Lex2 lex = new Lex2(builder);
        builder.lex = lex;
        doc.lex = lex;
        try {
            // a stopped load is read no further: closing its stream may not end a read
            lex.setInputStream(new FilterInputStream(loader.getInputStream()) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return loader.isStopped() ? -1 : super.read(b, off, len);
                }
            }, charset);
            // a charset the server names wins over one the page names
            lex.setLockedEncoding(charset != null);
            lex.lex();
        } finally {
            // This runs even when lexing throws: the lexer is detached, its encoding recorded and
            // the lexer closed.
            doc.lex = null;
            doc.encoding = lex.getEncoding();
            lex.close();
        }
        // A stopped load gets no layout and fires no further events.
        if (loader.isStopped())
            return;
        CSSLayout l = new CSSLayout(sdata, doc, new CSSMatcher(sdata, doc));
        l.setLayoutZoom(getViewport().getZoom());
        doc.view = new TheView(l);
        layout = l;
        // The canvas, the mouse state and the frames are touched only on the event thread.
        EventQueue.invokeLater(() -> {
            getComponent();
            canvas.show(l, docPane);
            mouse.over = null;
            if (frames != null)
                frames.dispose();
            frames = new FramesetData(this);
            frames.show(doc);
        });
        final DElement body = (DElement)doc.getBody();
        // Event 13 fires when there is no body or the body is a BODY rather than a FRAMESET.
        if (body == null || body.getNameId() == 13)
            onEventThread(() -> doc.processEvent(13, body));
        getViewport().firePropertyChange("contentRendering", null, "finished");
    }

    public void dispose() {
        WindowObj.dispose(getViewport());
        if (frames != null)
            frames.dispose();
    }

    /** The shown document changed (a script): it is laid out again, once per burst of changes. */
    void domChanged() {
        // Many changes before the queued run make one relayout. The flag is cleared first, so a
        // change made during the relayout queues another.
        if (relayoutPending)
            return;
        relayoutPending = true;
        EventQueue.invokeLater(() -> {
            relayoutPending = false;
            CSSLayout l = layout;
            if (l != null && canvas != null) {
                l.clear();
                canvas.relayout();
            }
        });
    }

    /** The page's script engine (null when none is installed); it knows this viewport. */
    Scripter getScripter() {
        // The lookup is repeated on each call while no engine is found.
        if (scripter == null) {
            scripter = getStormBase().getScripterFactory().getScripter("javascript");
            if (scripter != null)
                scripter.addViewport(getViewport());
        }
        return scripter;
    }

    /**
     * Runs a SCRIPT element, its src or else its text, when the parser meets its end; line is
     * the page's line (from 0) its text starts on.
     */
    void runScript(DElement e, int line) {
        String type = e.getAttribute(Names.attrId("type"));
        final Scripter s = getScripter();
        // A script whose type maps to another engine, or to none, is skipped.
        if (s == null || type != null && getStormBase().getScripterFactory().getScripter(type) != s)
            return;
        String src = e.getAttribute(Names.attrId("src"));
        // An inline script is named by the page's URL; an external one by its resolved src.
        final String url = src == null ? ddoc.url : ddoc.resolveUrl(src);
        String text = e.getTextContent();
        if (src != null) {
            String cs = e.getAttribute(Names.attrId("charset"));
            try (InputStream in = new URL(url).openStream()) {
                // The charset attribute wins, else the page's encoding. ddoc.lex is set only while
                // lexing, which is when the parser calls this.
                text = new String(IOKit.readAll(in), cs != null ? cs : ddoc.lex.getEncoding());
            } catch (IOException ex) {
                if (Debug.ex)
                    Debug.ex(ex);
                // A script that cannot be fetched is skipped without stopping the page.
                return;
            }
        }
        final String script = text;
        // The lines of an external script count from 0 in its own file.
        final int first = src == null ? line : 0;
        onEventThread(() -> s.eval(getViewport(), script, url, first));
    }

    /** Scripts run on the event thread, where a long one can be stopped; the caller waits. */
    private static void onEventThread(Runnable r) {
        try {
            // On the dispatch thread the script runs directly, since invokeAndWait cannot be
            // called there.
            if (EventQueue.isDispatchThread())
                r.run();
            else
                EventQueue.invokeAndWait(r);
        } catch (InvocationTargetException ex) {
            if (Debug.ex)
                Debug.ex(ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    void fireProgress(int charsRead, ProgressDetail detail) {
        fireProgress(loader, charsRead, detail);
    }

    void fireTitle(String title) {
        getViewport().firePropertyChange("title", null, title);
    }

    public Document getDocument() {
        return ddoc;
    }

    DDocument getDDocument() {
        return ddoc;
    }

    /** Adds a listener to this document and to each document loaded later. */
    public void addPersistentDOMEventListener(String type, EventListener l, boolean useCapture) {
        synchronized (persistentListeners) {
            // The same type and listener object is added only once; useCapture is not compared.
            for (Object[] o : persistentListeners)
                if (o[0].equals(type) && o[1] == l)
                    return;
            persistentListeners.add(new Object[] {type, l, useCapture});
        }
        // The listener is added to the current document outside the lock.
        DDocument doc = ddoc;
        if (doc != null)
            doc.addEventListener(type, l, useCapture);
    }
}
