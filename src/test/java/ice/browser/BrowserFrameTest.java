package ice.browser;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
            LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
            base.addPropertyChangeListener(e -> {
                if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end") ends.add(e);
            }, null);
            File page = tmp.newFile("fs.html");
            Files.write(tmp.newFile("a.html").toPath(), "<p>frame a".getBytes());
            Files.write(tmp.newFile("b.html").toPath(), ("<p style=\"page-break-after:always\">one"
                + "<p style=\"page-break-after:always\">two<p>three").getBytes());
            Files.write(page.toPath(), "<frameset cols=\"50%,*\"><frame src=a.html><frame src=b.html></frameset>".getBytes());
            base.renderContent(page.toURI().toString(), null, "main");
            for (int i = 0; i < 3; i++) assertNotNull(ends.poll(20, TimeUnit.SECONDS));
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(4, PrintKit.printInDialog());
            java.lang.reflect.Field format = BrowserFrame.class.getDeclaredField("stormPageFormat");
            format.setAccessible(true);
            ((StormPageFormat) format.get(f)).setFramePrintFormat(StormPageFormat.SELECTED_FRAME);
            ((StormPageFormat) format.get(f)).setSelectedViewportIndex(1);
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(3, PrintKit.printInDialog());
            base.renderContent(new File(page.getParentFile(), "a.html").toURI().toString(), null, "main");
            assertNotNull(ends.poll(20, TimeUnit.SECONDS));
            new Thread(() -> MainTest.menu(f, "Print...")).start();
            assertEquals(1, PrintKit.printInDialog()); // a page of one frame prints it
            EventQueue.invokeAndWait(f::dispose);
        } finally {
            base.dispose();
        }
    }
}
