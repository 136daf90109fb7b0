package ice.ri.common.print.swing;

import static org.junit.Assert.*;

import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class PrintPreviewDialogTest {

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
                    for (Component c : PrintKit.all(d.getContentPane())) {
                        if (c instanceof WholeNumberJTextField) page = (WholeNumberJTextField) c;
                        if (c instanceof JLabel) total = (JLabel) c;
                        if (c instanceof JComboBox && "30%".equals(((JComboBox) c).getItemAt(0))) scale = (JComboBox) c;
                        if (c instanceof JButton) buttons.add((JButton) c);
                    }
                    seen.add(page.getText() + total.getText());
                    for (String step : new String[] {">", "<"}) {
                        for (JButton b : buttons) {
                            if (b.getText().equals(step)) b.doClick();
                        }
                        seen.add(page.getText());
                    }
                    scale.setSelectedIndex(2);
                    seen.add(page.getText() + total.getText());
                } finally {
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
}
