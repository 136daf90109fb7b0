/*
 * Edits margins and orientation in the Swing page setup dialog while showDialog waits, then checks
 * that OK returns a new format carrying the edits and leaves the format passed in unchanged.
 */
package ice.ri.common.print.swing;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import javax.swing.JFrame;

import org.junit.Test;

public class PageSetupDialogTest {

    @Test
    public void editedMarginsReachTheReturnedFormat() throws Exception {
        StormBase base = new StormBase();
        try {
            Viewport vp = PrintKit.load(base, "text/plain", "text");
            StormPageFormat f = new StormPageFormat();
            final PageSetupDialog d = new PageSetupDialog(new JFrame(), vp, f);
            PrintKit.whenOpened(d, () -> {
                d.top.setValue(50);
                d.left.setValue(30);
                d.landscape.setSelected(true);
                // doClick runs the OK button's listeners at once.
                d.ok.doClick();
            });
            StormPageFormat r = d.showDialog();
            assertNotSame(f, r);
            assertEquals(50, r.getMargin(StormPageFormat.TOP), 0);
            assertEquals(30, r.getMargin(StormPageFormat.LEFT), 0);
            // In landscape the 792-point side is the width: 792 - 30 left - 72 right = 690.
            assertEquals(792 - 30 - 72, r.getImageableWidth(), 0);
            assertTrue(r.hasImageableAreaChanged());
            // The format passed in keeps its default top margin of 72.
            assertEquals(72, f.getMargin(StormPageFormat.TOP), 0);
        } finally {
            base.dispose();
        }
    }
}
