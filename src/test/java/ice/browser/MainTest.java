/*
 * Starts one child JVM per toolkit on a temporary directory of small pages and saves each child's
 * output to a file. Each test then checks that output for its job's exact ok line. The child side
 * drives Main through its menus, buttons, text field and synthetic mouse events. It polls each
 * result on the AWT event thread through report and prints ok or fail, so a failing test shows the
 * child's whole output.
 */
package ice.browser;

import static org.junit.Assert.assertTrue;

import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ThePilot;
import ice.storm.DocPane;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.io.DataStorage;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JInternalFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's jobs through Main and its windows. Main may run once per JVM (it installs the URL
 * handler factory), so each toolkit runs in a JVM of its own (main below) that reports
 * "ok JOB" or "fail JOB" lines; it is also the -m: module that hands over the base.
 */
public class MainTest implements IBModule {
    /**
     * The temporary directory holds the pages and each mode's .out file, and is the children's
     * working and home directory.
     */
    static File dir;
    /**
     * The captured outputs of the awt and swing children, read once in runBrowsers.
     */
    static String awt, swing;
    /**
     * Set only in the awt child, when Main loads this class as a module.
     */
    static StormBase base;

    public void initModule(StormBase b, DataStorage storage) {
        base = b;
    }

    @BeforeClass
    public static void runBrowsers() throws Exception {
        // The pages serve several jobs. a.html has a link at the start of its body for the click
        // and a wide titled div for the source and find checks. frames.html has one good frame and
        // one missing frame.
        dir = Files.createTempDirectory("browser").toFile();
        write("a.html", "<html><head><title>Page A</title></head><body>"
              + "<a href=\"b.html\">LINKTOBLINKTOB</a> <div style=\"width:900px\" title=\"tip\">"
              + "apple banana split</div></body></html>");
        write("b.html", "<html><head><title>Page B</title></head><body>second</body></html>");
        write("frames.html", "<frameset cols=\"50%,*\"><frame name=fa src=b.html><frame name=fb src=missing.html></frameset>");
        // Both children start before either is waited on, so they run at the same time.
        Process a = child("awt"), s = child("swing");
        awt = output(a, "awt");
        swing = output(s, "swing");
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("ISO-8859-1"));
    }

    static Process child(String mode) throws Exception {
        // Surefire's test class path is used when set, else this JVM's, so the child can load this
        // test and the browser.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // With the working directory set to dir, the child's relative names such as a.html resolve
        // to the pages written here.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
                                  "-cp", cp, MainTest.class.getName(), mode)
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, mode + ".out")).start();
    }

    static String output(Process p, String mode) throws Exception {
        // A child still running after 120 s is killed, and its output is read anyway.
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return new String(Files.readAllBytes(new File(dir, mode + ".out").toPath()));
    }

    @Test
    public void helpPrintsTheHelp() {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // System.out is swapped so the help text can be captured, and the finally block restores
        // it even if main throws.
        System.setOut(new PrintStream(b));
        try {
            Main.main(new String[] {"--help"});
        } finally {
            System.setOut(out);
        }
        assertTrue(b.toString().contains("-t:XXX    names toolkit to use"));
    }

    /**
     * The checks include the newline, so "ok frame error" does not satisfy the "ok error" test.
     */
    @Test public void fileOpensTitledByThePage() { assertTrue(awt, awt.contains("ok title\n")); }
    @Test public void pageSourceShowsTheFile() { assertTrue(awt, awt.contains("ok source\n")); }
    @Test public void bookmarksListThePage() { assertTrue(awt, awt.contains("ok bookmarks\n")); }
    @Test public void findSelectsTheNextMatch() { assertTrue(awt, awt.contains("ok find\n")); }
    @Test public void zoomInWidensTheLayout() { assertTrue(awt, awt.contains("ok zoom\n")); }
    /**
     * Location and back must be reported on consecutive lines, since back only means something
     * after the location step.
     */
    @Test public void locationFieldAndBack() { assertTrue(awt, awt.contains("ok location\nok back\n")); }
    @Test public void linkClickLoadsItsTarget() { assertTrue(awt, awt.contains("ok link\n")); }
    @Test public void missingFileShowsTheErrorPage() { assertTrue(awt, awt.contains("ok error\n")); }
    @Test public void missingFrameShowsTheErrorPageInTheFrame() { assertTrue(awt, awt.contains("ok frame error\n")); }
    @Test public void parseTreeGoesToIceOutput() { assertTrue(swing, swing.contains("ok parse\n")); }
    @Test public void swingOpensAnInternalFrame() { assertTrue(swing, swing.contains("ok swing\n")); }

    // ---- the child JVM ----

    public static void main(String[] args) throws Exception {
        if (args[0].equals("swing")) {
            // The swing child looks for an internal frame titled by page A and for a parse tree
            // written to ice_output.txt in its working directory.
            Main.main(new String[] {"-nosm", "-p", "-t:swing", "a.html"});
            report("swing", null, () -> {
                for (Frame f : Frame.getFrames())
                    for (JInternalFrame i : findAll(f, JInternalFrame.class))
                        if (i.getTitle().equals("ICEbrowser - Page A")) return true;
                return false;
            });
            report("parse", null, () -> new String(Files.readAllBytes(new File("ice_output.txt").toPath()))
                   .contains("<TITLE>"));
            System.exit(0);
        }
        // -m:MainTest makes Main call initModule here, which fills base for the viewport lookups
        // below.
        Main.main(new String[] {"-nosm", "-m:MainTest", "a.html"});
        // A one-element array lets the check lambda hand the found frame out, since a lambda can
        // only capture effectively final locals.
        Frame[] frame = new Frame[1];
        report("title", null, () -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof BrowserFrame && f.getTitle().equals("ICEbrowser - Page A")) frame[0] = f;
            return frame[0] != null;
        });
        Frame f = frame[0];
        Viewport vp = base.findViewportByName("icemain0");
        // This pilot of the main viewport is reused by the find and error checks after later
        // navigations.
        ThePilot pilot = (ThePilot)vp.getPilot();
        report("source", () -> menu(f, "Page Source"), () -> {
            for (Frame s : Frame.getFrames())
                if (s instanceof SourceFrame && find(s, TextArea.class).getText().contains("apple banana split"))
                    return true;
            return false;
        });
        // The first bookmark listed must be the page's title.
        report("bookmarks", () -> { menu(f, "Add Bookmark"); menu(f, "Bookmarks..."); }, () -> {
            for (Window w : f.getOwnedWindows())
                if (w instanceof Bookmarks && w.isVisible())
                    return find(w, java.awt.List.class).getItem(0).equals("Page A");
            return false;
        });
        Window[] search = new Window[1];
        // The dialog lookup, typing and button click sit inside the check, so they are retried on
        // each poll until the dialog is visible.
        report("find", () -> menu(f, "Find..."), () -> {
            for (Window w : f.getOwnedWindows())
                if (w instanceof SearchDialog && w.isVisible()) search[0] = w;
            if (search[0] == null) return false;
            find(search[0], TextField.class).setText("banana");
            click(findAll(search[0], Button.class)[0]);
            return "banana".equals(new Html4DocumentAccess(pilot).getSelectedText());
        });
        DocPane pane = find(vp.getContainer(), DocPane.class);
        // The width before zooming is the baseline, and a larger width after Zoom In passes.
        int width = pane.getDocWidth();
        report("zoom", () -> menu(f, "Zoom In"), () -> pane.getDocWidth() > width);
        // Zoom is reset so later steps, such as the click at fixed coordinates, see page A at its
        // normal size.
        menu(f, "Zoom 100%");
        TextField loc = find(f, TextField.class);
        // Firing the text field's action listeners stands for pressing Enter in the location
        // field.
        report("location", () -> { loc.setText(new File("b.html").getAbsolutePath()); click(loc); },
               () -> f.getTitle().equals("ICEbrowser - Page B"));
        // The first button in the frame is taken as Back, which must return to page A.
        report("back", () -> click(findAll(f, Button.class)[0]), () -> f.getTitle().equals("ICEbrowser - Page A"));
        report("link", () -> {
            Component doc = find(vp.getContainer(), DocPane.class).getComponent(0);
            // Press, release and click at (20,14) land on the link at the start of page A's body,
            // which must load page B.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                doc.dispatchEvent(new MouseEvent(doc, id, System.currentTimeMillis(), 0, 20, 14, 1, false,
                                                 MouseEvent.BUTTON1));
        }, () -> f.getTitle().equals("ICEbrowser - Page B"));
        report("error", () -> { loc.setText(new File("missing.html").getAbsolutePath()); click(loc); },
               () -> pilot.getDocument().getDocumentElement().getTextContent().contains("FileNotFound"));
        // The check passes only if frame fa loaded a pilot and frame fb's document shows
        // FileNotFound.
        report("frame error", () -> { loc.setText(new File("frames.html").getAbsolutePath()); click(loc); },
               () -> base.findViewportByName("fa").getPilot() != null && ((ThePilot)base.findViewportByName("fb")
                   .getPilot()).getDocument().getDocumentElement().getTextContent().contains("FileNotFound"));
        // The browser's windows keep AWT running, so the child must exit explicitly.
        System.exit(0);
    }

    /** Runs action once, then prints "ok job" once check holds (within 20 s), else "fail job". */
    static void report(String job, Runnable action, Callable<Boolean> check) {
        boolean ok = false;
        try {
            // The action runs once, on the event thread, and finishes before polling starts.
            if (action != null) EventQueue.invokeAndWait(action);
            // The check is polled every 200 ms, at most 100 times, and stops at the first true.
            for (int i = 0; i < 100 && !ok; i++) {
                Thread.sleep(200);
                boolean[] r = new boolean[1];
                EventQueue.invokeAndWait(() -> {
                    try {
                        r[0] = check.call();
                    } catch (Exception e) {
                    }
                });
                ok = r[0];
            }
        } catch (Throwable t) {
            // The trace goes to stdout, which is the .out file, so it appears in the parent test's
            // failure message.
            t.printStackTrace(System.out);
        }
        System.out.println((ok ? "ok " : "fail ") + job);
    }

    /**
     * Every item with the label in every menu is clicked. The search does not stop at the first
     * match.
     */
    static void menu(Frame f, String label) {
        MenuBar mb = f.getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            Menu m = mb.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j).getLabel().equals(label)) click(m.getItem(j));
        }
    }

    static void click(Object src) {
        // The listeners are called directly on the caller's thread with an empty command. Any
        // source that is neither MenuItem nor Button is cast to TextField.
        ActionListener[] ls = src instanceof MenuItem ? ((MenuItem)src).getActionListeners()
            : src instanceof Button ? ((Button)src).getActionListeners() : ((TextField)src).getActionListeners();
        for (ActionListener l : ls) l.actionPerformed(new ActionEvent(src, ActionEvent.ACTION_PERFORMED, ""));
    }

    static <T> T find(Container c, Class<T> type) {
        T[] all = findAll(c, type);
        // The first match in depth-first order, or null when there is none.
        return all.length > 0 ? all[0] : null;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] findAll(Container c, Class<T> type) {
        java.util.ArrayList<T> l = new java.util.ArrayList<>();
        collect(c, type, l);
        // An array of the runtime type is made by reflection, since a generic T[] cannot be
        // created directly.
        return l.toArray((T[])java.lang.reflect.Array.newInstance(type, 0));
    }

    static <T> void collect(Container c, Class<T> type, java.util.List<T> l) {
        for (Component x : c.getComponents()) {
            // A matching container is added before its own children are searched.
            if (type.isInstance(x)) l.add(type.cast(x));
            if (x instanceof Container) collect((Container)x, type, l);
        }
    }
}
