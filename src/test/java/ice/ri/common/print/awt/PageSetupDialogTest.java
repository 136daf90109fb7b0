/*
 * Drives the AWT page setup dialog: the action handed to PrintKit.whenOpened edits its fields and
 * presses a button while showDialog waits for the chosen format. OK must give back the edited
 * margins and paper size; Cancel must give back the format passed in, without the edit.
 */
package ice.ri.common.print.awt;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import org.junit.Test;

public class PageSetupDialogTest {

    @Test
    public void okReturnsTheEditedMarginsAndCancelTheFormatGiven() throws Exception {
        StormBase base = new StormBase();
        try {
            Viewport vp = PrintKit.load(base, "text/plain", "text");
            StormPageFormat f = new StormPageFormat();
            final PageSetupDialog d = new PageSetupDialog(new Frame(), vp, f);
            PrintKit.whenOpened(d, () -> {
                d.bottom.setValue(100);
                d.right.setValue(20);
                d.paper.select(2); // A4
                d.actionPerformed(new ActionEvent(d.ok, 0, "OK"));
            });
            StormPageFormat r = d.showDialog();
            assertEquals(100, r.getMargin(StormPageFormat.BOTTOM), 0);
            // A4 is 595 by 842 points and the untouched margins stay 72: width 595 - 72 - 20 =
            // 503, height 842 - 72 - 100 = 670.
            assertEquals(595 - 72 - 20, r.getImageableWidth(), 0);
            assertEquals(842 - 72 - 100, r.getImageableHeight(), 0);

            final PageSetupDialog c = new PageSetupDialog(new Frame(), vp, r);
            PrintKit.whenOpened(c, () -> {
                c.top.setValue(5);
                c.actionPerformed(new ActionEvent(c.cancel, 0, "Cancel"));
            });
            assertSame(r, c.showDialog());
            // The top field was set to 5 before Cancel, but the returned format keeps its 72.
            assertEquals(72, r.getMargin(StormPageFormat.TOP), 0);
        } finally {
            base.dispose();
        }
    }
}
