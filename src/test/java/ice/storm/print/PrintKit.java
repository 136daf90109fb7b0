package ice.storm.print;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Test helpers: a document loaded into a viewport, its page count, a step run when a modal window
 * opens, the components in a container, a print service that counts the pages of its jobs.
 */
public class PrintKit {

    /** The page count of each job sent to the print service "ice-test", which the JDK's print dialog offers. */
    public static final LinkedBlockingQueue<Integer> jobs = new LinkedBlockingQueue<>();

    static {
        Object job = proxy(DocPrintJob.class, (p, m, a) -> {
            Pageable book = (Pageable) ((Doc) a[0]).getPrintData();
            int n = 0;
            while (book.getPrintable(n).print(new BufferedImage(9, 9, 1).createGraphics(), book.getPageFormat(n), n) == 0) n++;
            jobs.add(n);
            return null;
        });
        PrintService service = (PrintService) proxy(PrintService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getName": return "ice-test";
                case "createPrintJob": return job;
                case "isDocFlavorSupported": return true;
                case "equals": return p == a[0];
                default: return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 1 : null;
            }
        });
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() { return service; }
            public PrintService[] getPrintServices() { return new PrintService[] {service}; }
            public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) { return getPrintServices(); }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
        });
    }

    private static Object proxy(Class<?> c, InvocationHandler h) {
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h);
    }

    /** Waits for the JDK's print dialog, picks "ice-test" in it and prints; returns that job's page count. */
    public static int printInDialog() throws Exception {
        JDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
        for (Component c : all(dialog)) {
            if (c instanceof JComboBox) EventQueue.invokeAndWait(() -> ((JComboBox) c).setSelectedItem("ice-test"));
            if (c instanceof AbstractButton && "Print".equals(((AbstractButton) c).getText()))
                EventQueue.invokeAndWait(((AbstractButton) c)::doClick);
        }
        Integer n = jobs.poll(20, TimeUnit.SECONDS);
        if (n == null) throw new AssertionError("no print job");
        return n;
    }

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

    /** Loads the file into the viewport "main" of base and waits for n loads to end (a frameset's and its frames'). */
    public static void load(StormBase base, File page, int n) throws Exception {
        LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end") ends.add(e);
        }, null);
        base.renderContent(page.toURI().toString(), null, "main");
        for (int i = 0; i < n; i++)
            if (ends.poll(20, TimeUnit.SECONDS) == null) throw new AssertionError("load did not end");
    }

    /** Writes a.html and a frameset fs.html of the given frames into dir, then loads it as load(base, page, n) does. */
    public static void loadFrameset(StormBase base, File dir, String frames, int n) throws Exception {
        Files.write(new File(dir, "a.html").toPath(), "<p>frame a".getBytes());
        File page = new File(dir, "fs.html");
        Files.write(page.toPath(), ("<frameset cols=\"50%,*\">" + frames + "</frameset>").getBytes());
        load(base, page, n);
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
