package ice.storm.print;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: a document loaded into a viewport, its page count, a step run when a modal window
 * opens, the components in a container.
 */
public class PrintKit {

    /** Loads text of the content type into the viewport "main" of base and waits for the end. */
    public static Viewport load(StormBase base, String type, String text) throws Exception {
        final CountDownLatch end = new CountDownLatch(1);
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end") end.countDown();
        }, null);
        base.renderContent(new ContentLoader(null, new ByteArrayInputStream(text.getBytes("ISO-8859-1")), type),
                           "main");
        if (!end.await(20, TimeUnit.SECONDS)) throw new AssertionError("load did not end");
        return base.findViewportByName("main");
    }

    /** The pages of the viewport's document as its pilot's printer lays them out in a new format of that scale. */
    public static int pages(Viewport vp, double scale) {
        StormPageFormat f = new StormPageFormat();
        f.setScale(scale);
        StormPrinter p = vp.getPilot().createPrinter();
        p.setStormPageFormat(f);
        int n = p.getPageCount();
        p.dispose();
        return n;
    }

    /** Runs step on the event thread once w has opened (a modal show blocks its caller). */
    public static void whenOpened(Window w, final Runnable step) {
        w.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                EventQueue.invokeLater(step);
            }
        });
    }

    /** Every component inside c, depth first. */
    public static List<Component> all(Container c) {
        List<Component> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) out.addAll(all((Container) k));
        }
        return out;
    }
}
