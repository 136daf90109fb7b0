package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ice.browser.ParseTreePrinterTest;
import ice.storm.StormBase;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Html4DocumentAccessTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textWordsAndAttributesOfAPage() throws Exception {
        File f = tmp.newFile("p.html");
        Files.write(f.toPath(), "<title>T</title><h1>Big title</h1><p>Small words here. And more.".getBytes("ISO-8859-1"));
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end")
                ends.add(e);
        }, null);
        base.renderContent(f.toURI().toURL().toString(), null, "main");
        assertNotNull("load did not end", ends.poll(20, TimeUnit.SECONDS));
        EventQueue.invokeAndWait(() -> { });
        Html4DocumentAccess a = new Html4DocumentAccess((ThePilot)base.findViewportByName("main").getPilot());
        String text = "";
        for (int i = 0; i < a.getCount(Html4DocumentAccess.SENTENCE_TYPE); i++)
            text += "[" + a.getText(Html4DocumentAccess.SENTENCE_TYPE, i) + "]";
        assertEquals("[Big title][Small words here. ][And more.]", text);
        assertEquals("words ", a.getText(Html4DocumentAccess.WORD_TYPE, 3));
        // The heading's font is twice the paragraph's (h1 is 2em).
        assertEquals(2 * a.getCharAttributes(12).font_size, a.getCharAttributes(0).font_size);
        base.dispose();
    }
}
