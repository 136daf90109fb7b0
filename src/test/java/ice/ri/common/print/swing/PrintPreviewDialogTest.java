/*
 * Tests the Swing print preview dialog on plain text and on framesets. The first test walks the
 * content pane to find the page field, total label, scale combo and buttons, clicks ">" then "<",
 * selects a 50% scale, and compares its readings with the page counts PrintKit computes. The
 * second test expects a frameset whose first frame has no page to give back the landscape format
 * at once. It then reloads with two frames, picks the second in the frame combo, and checks both
 * the selected viewport index returned and the preview's preferred width.
 */
package ice.ri.common.print.swing;

import static org.junit.Assert.*;

import ice.browser.ParseTreePrinterTest;
import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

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
            for (int i = 0; i < 200; i++) text.append("line ").append(i).append('\n');
            Viewport vp = PrintKit.load(base, "text/plain", text.toString());
            final PrintPreviewDialog d = new PrintPreviewDialog(new JFrame(), vp, new StormPageFormat());
            final List<String> seen = new ArrayList<>();
            PrintKit.whenOpened(d, () -> {
                try {
                    WholeNumberJTextField page = null;
                    JLabel total = null;
                    JComboBox scale = null;
                    List<JButton> buttons = new ArrayList<>();
                    // Components are gathered from the content pane, where the dialog's controls
                    // sit.
                    for (Component c : PrintKit.all(d.getContentPane())) {
                        if (c instanceof WholeNumberJTextField) page = (WholeNumberJTextField) c;
                        // Later labels replace earlier ones; the readings below expect the one
                        // kept to show the total.
                        if (c instanceof JLabel) total = (JLabel) c;
                        // The scale combo is the one whose first item is "30%", so index 2 is the
                        // 50% entry.
                        if (c instanceof JComboBox && "30%".equals(((JComboBox) c).getItemAt(0))) scale = (JComboBox) c;
                        if (c instanceof JButton) buttons.add((JButton) c);
                    }
                    seen.add(page.getText() + total.getText());
                    for (String step : new String[] {">", "<"}) {
                        for (JButton b : buttons) {
                            // doClick fires the button's listeners on this thread, so the page
                            // field is updated before it is read.
                            if (b.getText().equals(step)) b.doClick();
                        }
                        seen.add(page.getText());
                    }
                    // Unlike AWT's Choice.select, setSelectedIndex notifies the combo's listeners,
                    // so nothing is called by hand here.
                    scale.setSelectedIndex(2);
                    seen.add(page.getText() + total.getText());
                } finally {
                    // Closing in finally lets showDialog return even if a lookup above fails.
                    d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                }
            });
            StormPageFormat f = d.showDialog();
            assertEquals("[1 of " + PrintKit.pages(vp, 1) + ", 2, 1, 1 of " + PrintKit.pages(vp, 0.5) + "]", seen.toString());
            assertEquals(0.5, f.getScale(), 0);
        } finally {
            base.dispose();
        }
    }

    @Test
    public void aFrameThatCannotPrintLeavesTheDialogShutAndAnotherFrameShowsTheDialogsFormat() throws Exception {
        StormBase base = new StormBase();
        base.setViewportCallback(new ParseTreePrinterTest.Callback());
        try {
            PrintKit.loadFrameset(base, tmp.getRoot(), "<frame><frame src=a.html>", 2);
            StormPageFormat f = new StormPageFormat();
            f.setOrientation(PageFormat.LANDSCAPE);
            PrintPreviewDialog empty = new PrintPreviewDialog(new JFrame(), base.findViewportByName("main"), f);
            // The first frame has no src and so no pilot; the dialog returns the landscape format
            // it was given.
            assertEquals(PageFormat.LANDSCAPE, empty.showDialog().getOrientation()); // the first frame has no pilot
            empty.dispose();
            // The frameset is reloaded with two frames that both show a.html.
            PrintKit.loadFrameset(base, tmp.getRoot(), "<frame src=a.html><frame src=a.html>", 3);
            PrintPreviewDialog d = new PrintPreviewDialog(new JFrame(), base.findViewportByName("main"), f);
            final List<Integer> widths = new ArrayList<>();
            PrintKit.whenOpened(d, () -> {
                try {
                    for (Component c : PrintKit.all(d.getContentPane()))
                        if (c instanceof JComboBox && String.valueOf(((JComboBox) c).getItemAt(0)).startsWith("Frame "))
                            ((JComboBox) c).setSelectedIndex(1);
                    // printPreviewComponent is private, so it is read through reflection.
                    java.lang.reflect.Field c = PrintPreviewDialog.class.getDeclaredField("printPreviewComponent");
                    c.setAccessible(true);
                    widths.add(((Component) c.get(d)).getPreferredSize().width);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                } finally {
                    d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                }
            });
            // The returned format records the frame picked in the chooser, index 1.
            assertEquals(1, d.showDialog().getSelectedViewportIndex());
            // The preview's preferred width is expected to be the landscape page width of f plus
            // 25.
            assertEquals("[" + ((int) f.getPageWidth() + 25) + "]", widths.toString());
        } finally {
            base.dispose();
        }
    }
}
