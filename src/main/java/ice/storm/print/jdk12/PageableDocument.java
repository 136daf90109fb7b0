package ice.storm.print.jdk12;

import ice.debug.Debug;
import ice.storm.StormPrinter;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a StormPrinter's pages through a java.awt.print.PrinterJob. The job is kept between
 * documents, so the printer chosen in one print dialog also takes the documents printed after it
 * without a dialog (the frames of a frameset). print() returns when the job is done.
 */
public class PageableDocument implements Pageable, Printable {
    /**
     * Shared by all instances and only touched under the class lock.
     */
    private static PrinterJob job;

    private StormPrinter printer;
    private boolean printDialogVisible;

    public PageableDocument(StormPrinter printer) {
        this.printer = printer;
    }

    public void setPrintDialogVisible(boolean visible) {
        printDialogVisible = visible;
    }

    /** Shows the print dialog if asked to, then prints every page; a cancelled dialog prints nothing. */
    public void print() {
        // The class lock keeps one print at a time, because setPageable on the shared job would
        // replace another document's pages.
        synchronized (PageableDocument.class) {
            if (job == null) {
                job = PrinterJob.getPrinterJob();
            }
            job.setPageable(this);
            try {
                // Without a dialog the job prints to its current printer: the one chosen in an
                // earlier dialog, or the default one.
                if (!printDialogVisible || job.printDialog()) {
                    job.print();
                }
            } catch (PrinterException e) {
                // Printer failures are only logged, and print() returns as if done.
                Debug.ex(e);
            }
        }
    }

    public int getNumberOfPages() {
        return printer.getPageCount();
    }

    /** The paper of the StormPageFormat, imageable all over: decorations are drawn in the margins. */
    public PageFormat getPageFormat(int pageIndex) {
        StormPageFormat f = printer.getStormPageFormat();
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        double w = f.getPageWidth(), h = f.getPageHeight();
        boolean portrait = f.getOrientation() == PageFormat.PORTRAIT;
        // Paper is described in portrait terms, so a landscape page is swapped back. For example a
        // 792 x 612 landscape page becomes 612 x 792 paper.
        paper.setSize(portrait ? w : h, portrait ? h : w);
        // The whole paper is imageable, so the graphics origin is the paper corner and page
        // coordinates match the StormPageFormat.
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        pf.setPaper(paper);
        pf.setOrientation(portrait ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
        return pf;
    }

    public Printable getPrintable(int pageIndex) {
        return this;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // The job may ask for pages past the end. NO_SUCH_PAGE there ends the print.
        if (pageIndex >= printer.getPageCount()) {
            return NO_SUCH_PAGE;
        }
        printer.printPage(g, pageIndex);
        return PAGE_EXISTS;
    }
}
