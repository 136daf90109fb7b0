/*
 * Tests the AWT print preview dialog on plain text and on framesets. The first test finds the page
 * field, the total label, the scale choice and the buttons by walking the dialog's components,
 * steps forward and back, picks a 50% scale, and compares its readings with page counts PrintKit
 * computes at scales 1 and 0.5. The frameset tests expect Print to send both frames to one job,
 * and expect showDialog to hand back the given format, untouched, when the first frame has no
 * page.
 */
package ice.ri.common.print.awt;

import static org.junit.Assert.*;

import ice.browser.ParseTreePrinterTest;
import ice.ri.common.dialog.awt.WholeNumberTextField;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintPreviewDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensOnTheFirstPageStepsForwardAndBackAndZooms() throws Exception {
        StormBase base = new StormBase();
        try {
            StringBuilder text = new StringBuilder();
            // Two hundred lines are enough to fill more than one page.
            for (int i = 0; i < 200; i++) text.append("line ").append(i).append('\n');
            Viewport vp = PrintKit.load(base, "text/plain", text.toString());
            final PrintPreviewDialog d = new PrintPreviewDialog(new Frame(), vp, new StormPageFormat());
            final List<String> seen = new ArrayList<>();
            PrintKit.whenOpened(d, () -> {
                try {
                    WholeNumberTextField page = null;
                    Label total = null;
                    Choice scale = null;
                    List<Button> buttons = new ArrayList<>();
                    for (Component c : PrintKit.all(d)) {
                        if (c instanceof WholeNumberTextField) page = (WholeNumberTextField) c;
                        // Later labels replace earlier ones; the readings below expect the one
                        // kept to show the total.
                        if (c instanceof Label) total = (Label) c;
                        // The scale choice is the one whose first item is "30%"; index 2 is then
                        // the "50%" entry named in the event below.
                        if (c instanceof Choice && ((Choice) c).getItem(0).equals("30%")) scale = (Choice) c;
                        if (c instanceof Button) buttons.add((Button) c);
                    }
                    seen.add(page.getText() + total.getText());
                    for (String step : new String[] {">", "<"}) {
                        for (Button b : buttons) {
                            if (b.getLabel().equals(step)) {
                                // AWT buttons have no programmatic click, so the listeners are
                                // called directly.
                                for (ActionListener l : b.getActionListeners())
                                    l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, step));
                            }
                        }
                        // ">" moves to page 2, then "<" back to page 1.
                        seen.add(page.getText());
                    }
                    scale.select(2);
                    // Choice.select fires no ItemEvent, so the listeners are called by hand.
                    for (ItemListener l : scale.getItemListeners())
                        l.itemStateChanged(new ItemEvent(scale, ItemEvent.ITEM_STATE_CHANGED, "50%", ItemEvent.SELECTED));
                    seen.add(page.getText() + total.getText());
                } finally {
                    // Closing in finally makes showDialog return even if a lookup above fails.
                    d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                }
            });
            StormPageFormat f = d.showDialog();
            // Expected readings: "1 of" the unscaled count, then 2, then 1, then "1 of" the count
            // at half scale.
            assertEquals("[1 of " + PrintKit.pages(vp, 1) + ", 2, 1, 1 of " + PrintKit.pages(vp, 0.5) + "]", seen.toString());
            assertEquals(0.5, f.getScale(), 0);
        } finally {
            base.dispose();
        }
    }

    @Test
    public void printOfAFramesetSendsEveryFrameToOneJob() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        try {
            PrintKit.loadFrameset(base, tmp.getRoot(), "<frame src=a.html><frame src=a.html>", 3);
            PrintPreviewDialog d = new PrintPreviewDialog(new Frame(), base.findViewportByName("main"), new StormPageFormat());
            PrintKit.whenOpened(d, () -> {
                for (Component c : PrintKit.all(d))
                    if (c instanceof Button && ((Button) c).getLabel().equals("Print"))
                        d.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Print"));
            });
            // showDialog runs later on the event thread, so this thread goes on to wait in
            // printInDialog.
            EventQueue.invokeLater(d::showDialog); // as the browser does, from the event thread
            // The expected result is 2, one for each frame of the frameset.
            assertEquals(2, PrintKit.printInDialog());
            // The dialog is disposed on the event thread once the print is done.
            EventQueue.invokeAndWait(d::dispose);
        } finally {
            base.dispose();
        }
    }

    @Test
    public void aFramesetWhoseFirstFrameCannotPrintLeavesTheDialogShut() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        try {
            // The first frame has no src.
            PrintKit.loadFrameset(base, tmp.getRoot(), "<frame><frame src=a.html>", 2);
            StormPageFormat f = new StormPageFormat();
            f.setScale(0.5);
            PrintPreviewDialog d = new PrintPreviewDialog(new Frame(), base.findViewportByName("main"), f);
            // The half scale comes back unchanged although no action was queued to close the
            // dialog.
            assertEquals(0.5, d.showDialog().getScale(), 0);
            d.dispose();
        } finally {
            base.dispose();
        }
    }
}
