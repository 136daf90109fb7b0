/*
 * Renders one HTML page through StormBase with a ParseTreePrinter listener writing to a file, then
 * compares the file with the exact expected tree. The test polls the file until the tree is
 * complete. Its Callback is shared with BrowserFrameTest.
 */
package ice.browser;

import static org.junit.Assert.assertEquals;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Container;
import java.awt.Panel;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseTreePrinterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Viewports get a panel of their own. */
    public static class Callback implements ViewportCallback {
        /**
         * Every method but createTopLevelContainer is empty.
         */
        public void init(StormBase b) {
        }

        public Container createTopLevelContainer(Viewport vp) {
            return new Panel();
        }

        public void disposeTopLevelContainer(Viewport vp) {
        }

        public void processViewportMessage(Viewport vp, String name, Object arg, Object value) {
        }
    }

    @Test
    public void printsTheTreeOfAPage() throws Exception {
        File page = tmp.newFile("page.html"), out = tmp.newFile("tree.txt");
        // The page covers a doctype, a comment, entities, unclosed elements and a table without
        // tbody. The expected tree drops the comment, upper-cases names, quotes attribute values
        // and adds TBODY.
        Files.write(page.toPath(), ("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
            + "<title>Fruit  &amp; more</title>\n<!-- a comment -->\n"
            + "<h1 id=top>Fruit</h1>\n<p class=intro>Apples &lt; pears &eacute;&#233;&#x20AC;\n"
            + "<p>Second <b>bold</b> text\n<ul>\n <li>one\n <li>two\n</ul>\n"
            + "<table border=1><tr><th>a<td>b\n<tr><td>c</table>\n<h2>End</h2>").getBytes("UTF-8"));
        StormBase base = new StormBase();
        base.setViewportCallback(new Callback());
        base.addPropertyChangeListener(new ParseTreePrinter(out.getPath()), null);
        // The page is loaded into a viewport named main, with null as the second argument.
        base.renderContent(page.toURI().toURL().toString(), null, "main");
        String tree = "";
        // The whole file is reread every 100 ms, for at most 200 tries or 20 s, until it ends with
        // the closing HTML line.
        for (int i = 0; i < 200 && !tree.endsWith("</HTML>\n"); i++) {
            Thread.sleep(100);
            tree = new String(Files.readAllBytes(out.toPath()));
        }
        base.dispose();
        assertEquals(new String(("\n******************\nDocument source is " + page.toURI().toURL()
            + "\n******************\n\n<HTML>\n  <HEAD>\n    <TITLE>\n      Fruit & more\n"
            + "    </TITLE>\n  </HEAD>\n  <BODY>\n    <H1 ID=\"TOP\">\n      Fruit\n    </H1>\n"
            + "    <P CLASS=\"INTRO\">\n      Apples < pears \u00e9\u00e9\u20ac\n    </P>\n"
            + "    <P>\n      Second \n      <B>\n        bold\n      </B>\n       text\n    </P>\n"
            + "    <UL>\n      <LI>\n        one\n      </LI>\n      <LI>\n        two\n      </LI>\n"
            + "    </UL>\n    <TABLE BORDER=\"1\">\n      <TBODY>\n        <TR>\n          <TH>\n"
            + "            a\n          </TH>\n          <TD>\n            b\n          </TD>\n"
            + "        </TR>\n        <TR>\n          <TD>\n            c\n          </TD>\n"
            + "        </TR>\n      </TBODY>\n    </TABLE>\n    <H2>\n      End\n    </H2>\n"
            + "  </BODY>\n</HTML>\n").getBytes()), tree);
    }
}
