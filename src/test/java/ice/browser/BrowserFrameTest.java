/*
 * Tests printing from BrowserFrame and the inline error page, each on a StormBase whose viewports
 * get plain panels from ParseTreePrinterTest's callback. Each test disposes the base in a finally
 * block.
 */
package ice.browser;

import static org.junit.Assert.*;

import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserFrameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printOfAFramesetLoadedAfterTheWindowSendsEveryFrameOrTheSelectedOneAndThenAPlainPage() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        try {
            BrowserFrame f = new BrowserFrame(base, PrintKit.load(base, "text/plain", "first page"));
            File page = tmp.newFile("fs.html");
            Files.write(tmp.newFile("a.html").toPath(), "<p>frame a".getBytes());
            Files.write(tmp.newFile("b.html").toPath(), ("<p style=\"page-break-after:always\">one"
                + "<p style=\"page-break-after:always\">two<p>three").getBytes());
            Files.write(page.toPath(), "<frameset cols=\"50%,*\"><frame src=a.html><frame src=b.html></frameset>".getBytes());
            // The frameset gives two frames. a.html prints as one page, and b.html prints as three
            // because two page-break-after rules split it, so printing every frame yields 4.
            PrintKit.load(base, page, 3);
            // The menu click runs on its own thread while printInDialog runs on the test thread
            // and returns the page count.
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(4, PrintKit.printInDialog());
            // The frame's private page format is reached by reflection to switch it to
            // selected-frame printing.
            java.lang.reflect.Field format = BrowserFrame.class.getDeclaredField("stormPageFormat");
            format.setAccessible(true);
            ((StormPageFormat) format.get(f)).setFramePrintFormat(StormPageFormat.SELECTED_FRAME);
            ((StormPageFormat) format.get(f)).setSelectedViewportIndex(1);
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(3, PrintKit.printInDialog());
            // Loading a.html alone replaces the frameset, and the same format then prints that
            // plain page.
            PrintKit.load(base, new File(page.getParentFile(), "a.html"), 1);
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(1, PrintKit.printInDialog()); // a page of one frame prints it
            EventQueue.invokeAndWait(f::dispose);
        } finally {
            base.dispose();
        }
    }

    @Test
    public void theErrorPageShowsMarkupInTheMessageAsText() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        try {
            Viewport vp = PrintKit.load(base, "text/plain", "first page");
            base.addPropertyChangeListener(new InlineErrorHandler(base, vp), vp.getId());
            // The file does not exist, so the load fails and InlineErrorHandler writes the error
            // page into vp.
            PrintKit.load(base, new File(tmp.getRoot(), "a<i>b&amp;.html"), 1);
            String text = ((ThePilot) vp.getPilot()).getDocument().getDocumentElement().getTextContent();
            // The name is found as text content, which holds only if its markup was not parsed as
            // elements and its entity was not decoded.
            assertTrue(text, text.contains("a<i>b&amp;.html"));
        } finally {
            base.dispose();
        }
    }
}
