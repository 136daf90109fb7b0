/*
 * Tests that a PageableDocument built from a StormPrinter reports the printer's landscape page
 * format, and that printing it through a PostScript stream service writes one page section for
 * each page the printer laid out.
 */
package ice.storm.print.jdk12;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;

import javax.print.DocFlavor;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;

import org.junit.Test;

public class PageableDocumentTest {

    @Test
    public void everyPageGoesToAPostScriptStream() throws Exception {
        StormBase base = new StormBase();
        try {
            StringBuilder text = new StringBuilder();
            // Two hundred short lines make the text span more than one page, which the page-count
            // assertion at the end requires.
            for (int i = 0; i < 200; i++) text.append("line ").append(i).append('\n');
            StormPrinter printer = PrintKit.load(base, "text/plain", text.toString()).getPilot().createPrinter();
            StormPageFormat f = new StormPageFormat();
            f.setOrientation(PageFormat.LANDSCAPE);
            printer.setStormPageFormat(f);
            PageableDocument doc = new PageableDocument(printer);
            PageFormat pf = doc.getPageFormat(0);
            assertEquals(PageFormat.LANDSCAPE, pf.getOrientation());
            // Expects an imageable width of exactly 792 points in landscape, with zero tolerance.
            assertEquals(792, pf.getImageableWidth(), 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Takes the first PostScript stream service found and sends its output to the
            // in-memory buffer.
            StreamPrintService ps = PrinterJob.lookupStreamPrintServices("application/postscript")[0]
                .getPrintService(out);
            ps.createPrintJob().print(new SimpleDoc(doc, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null), null);
            // Splitting on the page comment gives one leading header chunk plus one chunk per
            // page, hence pages.length - 1 below.
            String[] pages = out.toString("ISO-8859-1").split("\n%%Page: ");
            assertTrue(printer.getPageCount() > 1);
            assertEquals(printer.getPageCount(), pages.length - 1);
        } finally {
            base.dispose();
        }
    }
}
