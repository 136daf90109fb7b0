/*
 * Loads small HTML pages into a StormBase viewport named "main" and checks the Html4DocumentAccess
 * views over the resulting pilot: text by sentence, word and character, the caret's word index,
 * character font sizes, and a DRange from an element into its text. Every test goes through load,
 * which writes the page to a temporary file, renders it, waits for the load to end and drains the
 * AWT event queue before returning the pilot; tearDown disposes the base after each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.browser.ParseTreePrinterTest;
import ice.storm.StormBase;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Html4DocumentAccessTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by load and tearDown; JUnit builds a new test object for each test method, so each
     * test gets its own base.
     */
    private final StormBase base = new StormBase();

    @After
    public void tearDown() {
        base.dispose();
    }

    private ThePilot load(String page) throws Exception {
        File f = tmp.newFile("p.html");
        Files.write(f.toPath(), page.getBytes("ISO-8859-1"));
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
        base.addPropertyChangeListener(e -> {
            // Identity comparison: the name and value must be the very String instances given as
            // these literals, which holds for interned constants.
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end")
                ends.add(e);
        }, null);
        base.renderContent(f.toURI().toURL().toString(), null, "main");
        // poll gives null if no end event arrives within 20 seconds, which fails the test.
        assertNotNull("load did not end", ends.poll(20, TimeUnit.SECONDS));
        // An empty task run through invokeAndWait returns only after the events already queued on
        // the event thread have run, so work posted during loading is done.
        EventQueue.invokeAndWait(() -> { });
        return (ThePilot)base.findViewportByName("main").getPilot();
    }

    @Test
    public void textWordsAndAttributesOfAPage() throws Exception {
        Html4DocumentAccess a = new Html4DocumentAccess(load("<title>T</title><h1>Big title</h1><p>Small words here. And more."));
        String text = "";
        for (int i = 0; i < a.getCount(Html4DocumentAccess.SENTENCE_TYPE); i++)
            text += "[" + a.getText(Html4DocumentAccess.SENTENCE_TYPE, i) + "]";
        assertEquals("[Big title][Small words here. ][And more.]", text);
        // Words keep their trailing space: "Big ", "title", "Small ", "words ", so index 3 is
        // "words ".
        assertEquals("words ", a.getText(Html4DocumentAccess.WORD_TYPE, 3));
        // The heading's font is twice the paragraph's (h1 is 2em).
        assertEquals(2 * a.getCharAttributes(12).font_size, a.getCharAttributes(0).font_size);
    }

    @Test
    public void wordsOfPreformattedTextEndAtItsNewlines() throws Exception {
        Html4DocumentAccess a = new Html4DocumentAccess(load("<pre>ab\ncd\nef</pre>"));
        assertEquals("ab\n", a.getText(Html4DocumentAccess.WORD_TYPE, 0));
        for (int w = 0; w < 3; w++) {
            // Each line "ab\n" is three characters long, so offsets 0, 3 and 6 give a, c and e;
            // the caret check expects each character query to leave the caret in word w.
            assertEquals("" + "ace".charAt(w), a.getText(Html4DocumentAccess.CHARACTER_TYPE, 3 * w));
            assertEquals(w, a.getCaretPosition(Html4DocumentAccess.WORD_TYPE));
        }
    }

    @Test
    public void rangeFromAnElementToTextInsideIt() throws Exception {
        DElement p = (DElement)load("<p id=p>one<b>two</b>three").getDDocument().getElementById("p");
        DRange r = new DRange(p.doc);
        // The range runs from the start of p to offset 2 of its last child "three", so it covers
        // "one", "two" and "th".
        r.setRange(p, 0, p.last, 2);
        assertEquals("onetwoth", r.toString());
        // p.first is the text node "one", which lies wholly inside the range.
        assertTrue(r.isInside(p.first));
    }
}
