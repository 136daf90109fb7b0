/*
 * Swing form of the AWT page setup dialog: the same controls, filled from the format and read back
 * into a clone of it on OK. The paper table, paperIndex, getViewports and refreshPageDecoration
 * all come from the AWT class. Each row is a titled panel rather than a row led by a label.
 */
package ice.ri.common.print.swing;

import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal page setup: paper size, orientation, margins (points), scale or scale-to-fit, and which
 * frames of a frameset to print. showDialog returns an edited copy of the format on OK and the
 * format given on Cancel.
 */
public class PageSetupDialog extends JDialog implements ActionListener {
    /**
     * Taken from the AWT dialog, so both offer the same papers in the same order.
     */
    static final String[] PAPER_NAMES = ice.ri.common.print.awt.PageSetupDialog.PAPER_NAMES;
    static final int[][] PAPER_SIZES = ice.ri.common.print.awt.PageSetupDialog.PAPER_SIZES;

    private StormPageFormat format, result;
    JComboBox paper = new JComboBox(), frame = new JComboBox();
    JRadioButton portrait = new JRadioButton("Portrait"), landscape = new JRadioButton("Landscape");
    JRadioButton allFrames = new JRadioButton("Every frame on its own pages");
    JRadioButton selectedFrame = new JRadioButton("Selected frame only:");
    WholeNumberJTextField top, left, bottom, right, scale;
    JCheckBox fit = new JCheckBox("Scale to fit the page width");
    JButton ok = new JButton("OK"), cancel = new JButton("Cancel");

    public PageSetupDialog(JFrame parent, Viewport viewport, StormPageFormat format) {
        super(parent, "Page Setup", true);
        // result starts as the given format and is returned unchanged unless OK is pressed.
        this.format = result = format;

        for (int i = 0; i < PAPER_NAMES.length; i++) paper.addItem(PAPER_NAMES[i]);
        int p = ice.ri.common.print.awt.PageSetupDialog.paperIndex(format);
        if (p < 0) {
            // An unlisted size gets an extra entry at index PAPER_NAMES.length.
            paper.addItem((int)format.getPageWidth() + " x " + (int)format.getPageHeight() + " pt");
            p = PAPER_NAMES.length;
        }
        paper.setSelectedIndex(p);
        // A button group makes portrait and landscape exclusive.
        ButtonGroup g = new ButtonGroup();
        g.add(portrait);
        g.add(landscape);
        (format.getOrientation() == PageFormat.PORTRAIT ? portrait : landscape).setSelected(true);

        top = field(format.getMargin(StormPageFormat.TOP));
        left = field(format.getMargin(StormPageFormat.LEFT));
        bottom = field(format.getMargin(StormPageFormat.BOTTOM));
        right = field(format.getMargin(StormPageFormat.RIGHT));
        // The scale is shown in percent: 1.25 shows 125.
        scale = field(format.getScale() * 100);
        fit.setSelected(format.isScaleToFitEnabled());

        Vector frames = ice.ri.common.print.awt.PageSetupDialog.getViewports(viewport);
        for (int i = 0; i < frames.size(); i++) frame.addItem("Frame " + ((Viewport)frames.elementAt(i)).getName());
        // getViewports returns at least one viewport, which keeps the selection within the list.
        frame.setSelectedIndex(Math.min(format.getSelectedViewportIndex(), frames.size() - 1));
        // A fresh group, so the frame choices exclude each other but not the orientation buttons.
        g = new ButtonGroup();
        g.add(allFrames);
        g.add(selectedFrame);
        (format.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME ? selectedFrame : allFrames).setSelected(true);
        boolean frameset = frames.size() > 1;
        allFrames.setEnabled(frameset);
        selectedFrame.setEnabled(frameset);
        // With a single viewport the frame choices are disabled, though OK still reads them.
        frame.setEnabled(frameset);

        JPanel center = new JPanel(new GridLayout(0, 1));
        center.add(row("Paper", paper, portrait, landscape));
        center.add(row("Margins (points)", new JLabel("Top"), top, new JLabel("Left"), left,
                       new JLabel("Bottom"), bottom, new JLabel("Right"), right));
        center.add(row("Scale", scale, new JLabel("%"), fit));
        center.add(row("Frames", allFrames, selectedFrame, frame));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private static WholeNumberJTextField field(double value) {
        // At most 3 digits, so values run from 0 to 999; a value above that leaves the field
        // empty, which reads as 0.
        return new WholeNumberJTextField((int)Math.round(value), 4, 3);
    }

    private static JPanel row(String title, Component... parts) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The title goes on the panel's border instead of a leading label.
        p.setBorder(BorderFactory.createTitledBorder(title));
        for (int i = 0; i < parts.length; i++) p.add(parts[i]);
        return p;
    }

    /** Shows the dialog; the edited format on OK, else the one it was given. */
    public StormPageFormat showDialog() {
        // The dialog is modal, so this blocks until OK, Cancel or the close box hides it.
        setVisible(true);
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == ok) {
            // A clone takes the changes, so Cancel leaves the given format untouched.
            StormPageFormat f = (StormPageFormat)format.clone();
            int p = paper.getSelectedIndex();
            // The custom-size entry keeps the clone's page size.
            if (p < PAPER_NAMES.length) {
                f.setPageSize(new PointUnit(PAPER_SIZES[p][0]), new PointUnit(PAPER_SIZES[p][1]));
            }
            f.setOrientation(portrait.isSelected() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
            f.setMargin(StormPageFormat.TOP, top.getValue());
            f.setMargin(StormPageFormat.LEFT, left.getValue());
            f.setMargin(StormPageFormat.BOTTOM, bottom.getValue());
            f.setMargin(StormPageFormat.RIGHT, right.getValue());
            f.setScaleToFitEnabled(fit.isSelected());
            // The typed scale applies only without scale-to-fit: 80 becomes 0.8.
            if (!fit.isSelected()) f.setScale(scale.getValue() / 100.0);
            f.setFramePrintFormat(selectedFrame.isSelected() ? StormPageFormat.SELECTED_FRAME
                                  : StormPageFormat.ALL_FRAMES);
            f.setSelectedViewportIndex(frame.getSelectedIndex());
            result = f;
        }
        setVisible(false);
        dispose();
    }

    /** Puts the viewport's location into the format's header before a print or preview. */
    public static void refreshPageDecoration(Viewport viewport, StormPageFormat format) {
        // Delegates to the AWT dialog, so both fill headers the same way.
        ice.ri.common.print.awt.PageSetupDialog.refreshPageDecoration(viewport, format);
    }
}
