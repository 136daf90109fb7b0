/*
 * Builds a modal AWT dialog from a page format and a viewport, and on OK writes the choices into a
 * clone of that format. The constructor fills each control from the format, actionPerformed reads
 * them back, and showDialog blocks until the dialog hides and then returns result. The static
 * tables and helpers are also used by the Swing dialog, so both list the same papers and frames.
 */
package ice.ri.common.print.awt;

import ice.ri.common.dialog.awt.WholeNumberTextField;
import ice.storm.Viewport;
import ice.storm.print.HeaderFooterDecoration;
import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.util.Vector;

/**
 * Modal page setup: paper size, orientation, margins (points), scale or scale-to-fit, and which
 * frames of a frameset to print. showDialog returns an edited copy of the format on OK and the
 * format given on Cancel.
 */
public class PageSetupDialog extends Dialog implements ActionListener {
    public static final String[] PAPER_NAMES = {"Letter", "Legal", "A4", "A3", "A5"};
    /** Portrait sizes in points. */
    public static final int[][] PAPER_SIZES = {{612, 792}, {612, 1008}, {595, 842}, {842, 1191}, {420, 595}};

    private StormPageFormat format, result;
    Choice paper = new Choice(), frame = new Choice();
    CheckboxGroup orientation = new CheckboxGroup(), frames = new CheckboxGroup();
    Checkbox portrait = new Checkbox("Portrait", orientation, false);
    Checkbox landscape = new Checkbox("Landscape", orientation, false);
    Checkbox allFrames = new Checkbox("Every frame on its own pages", frames, false);
    Checkbox selectedFrame = new Checkbox("Selected frame only:", frames, false);
    WholeNumberTextField top, left, bottom, right, scale;
    Checkbox fit = new Checkbox("Scale to fit the page width");
    Button ok = new Button("OK"), cancel = new Button("Cancel");

    public PageSetupDialog(Frame parent, Viewport viewport, StormPageFormat format) {
        super(parent, "Page Setup", true);
        // result starts as the given format, so any close other than OK returns it unchanged.
        this.format = result = format;

        for (int i = 0; i < PAPER_NAMES.length; i++) paper.add(PAPER_NAMES[i]);
        int p = paperIndex(format);
        if (p < 0) {
            // A size not in the table gets its own entry after the named ones; keeping it selected
            // on OK leaves the page size as it was.
            paper.add((int)format.getPageWidth() + " x " + (int)format.getPageHeight() + " pt");
            p = PAPER_NAMES.length;
        }
        paper.select(p);
        (format.getOrientation() == PageFormat.PORTRAIT ? portrait : landscape).setState(true);

        top = field(format.getMargin(StormPageFormat.TOP));
        left = field(format.getMargin(StormPageFormat.LEFT));
        bottom = field(format.getMargin(StormPageFormat.BOTTOM));
        right = field(format.getMargin(StormPageFormat.RIGHT));
        // The scale is shown as a percentage: 0.75 shows 75.
        scale = field(format.getScale() * 100);
        fit.setState(format.isScaleToFitEnabled());

        Vector v = getViewports(viewport);
        for (int i = 0; i < v.size(); i++) frame.add("Frame " + ((Viewport)v.elementAt(i)).getName());
        // getViewports returns at least one viewport, so the index stays at or below the last
        // entry.
        frame.select(Math.min(format.getSelectedViewportIndex(), v.size() - 1));
        (format.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME ? selectedFrame : allFrames).setState(true);
        boolean frameset = v.size() > 1;
        allFrames.setEnabled(frameset);
        selectedFrame.setEnabled(frameset);
        // With a single viewport the frame choices are disabled, though OK still reads them.
        frame.setEnabled(frameset);

        Panel center = new Panel(new GridLayout(0, 1));
        center.add(row("Paper", paper, portrait, landscape));
        center.add(row("Margins (points)", new Label("Top"), top, new Label("Left"), left,
                       new Label("Bottom"), bottom, new Label("Right"), right));
        center.add(row("Scale", scale, new Label("%"), fit));
        center.add(row("Frames", allFrames, selectedFrame, frame));
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window acts as Cancel.
                setVisible(false);
                dispose();
            }
        });
        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private static WholeNumberTextField field(double value) {
        // Four columns wide and at most 3 digits, so margins run from 0 to 999 pt and the scale
        // from 0 to 999 %.
        return new WholeNumberTextField((int)Math.round(value), 4, 3);
    }

    private static Panel row(String title, Component... parts) {
        Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(new Label(title + ":"));
        for (int i = 0; i < parts.length; i++) p.add(parts[i]);
        return p;
    }

    /** The index in PAPER_SIZES of the format's paper, or -1. */
    public static int paperIndex(StormPageFormat f) {
        // Rounded and ordered by size: an A4 landscape page of 842 x 595 becomes 595 x 842 and
        // matches index 2.
        int w = (int)Math.round(Math.min(f.getPageWidth(), f.getPageHeight()));
        int h = (int)Math.round(Math.max(f.getPageWidth(), f.getPageHeight()));
        for (int i = 0; i < PAPER_SIZES.length; i++) {
            if (PAPER_SIZES[i][0] == w && PAPER_SIZES[i][1] == h) return i;
        }
        return -1;
    }

    /** The leaf viewports under and including viewport, depth first, as the print callers list them. */
    public static Vector getViewports(Viewport viewport) {
        Vector v = new Vector();
        // Depth first: a root with children A (holding A1 and A2) and B gives A1, A2, B. A
        // viewport with children is not listed itself.
        for (Viewport c = viewport.getFirstChild(); c != null; c = c.getNextSibling()) {
            v.addAll(getViewports(c));
        }
        // A viewport without children lists itself.
        if (v.isEmpty()) v.addElement(viewport);
        return v;
    }

    /** Shows the dialog; the edited format on OK, else the one it was given. */
    public StormPageFormat showDialog() {
        // The dialog is modal, so this returns only after OK, Cancel or closing has hidden it.
        setVisible(true);
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == ok) {
            // Changes go to a clone, so the given format stays as it was.
            StormPageFormat f = (StormPageFormat)format.clone();
            int p = paper.getSelectedIndex();
            // The custom entry at index PAPER_NAMES.length keeps the clone's page size.
            if (p < PAPER_NAMES.length) {
                f.setPageSize(new PointUnit(PAPER_SIZES[p][0]), new PointUnit(PAPER_SIZES[p][1]));
            }
            f.setOrientation(portrait.getState() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
            f.setMargin(StormPageFormat.TOP, top.getValue());
            f.setMargin(StormPageFormat.LEFT, left.getValue());
            f.setMargin(StormPageFormat.BOTTOM, bottom.getValue());
            f.setMargin(StormPageFormat.RIGHT, right.getValue());
            f.setScaleToFitEnabled(fit.getState());
            // The typed scale applies only without scale-to-fit: 150 becomes 1.5.
            if (!fit.getState()) f.setScale(scale.getValue() / 100.0);
            f.setFramePrintFormat(selectedFrame.getState() ? StormPageFormat.SELECTED_FRAME
                                  : StormPageFormat.ALL_FRAMES);
            // The frame index is saved even when every frame is to be printed.
            f.setSelectedViewportIndex(frame.getSelectedIndex());
            result = f;
        }
        setVisible(false);
        dispose();
    }

    /** Puts the viewport's location into the format's header before a print or preview. */
    public static void refreshPageDecoration(Viewport viewport, StormPageFormat format) {
        Vector v = format.getDecoration();
        for (int i = 0; i < v.size(); i++) {
            // Each header/footer decoration gets the location as its header.
            if (v.elementAt(i) instanceof HeaderFooterDecoration) {
                ((HeaderFooterDecoration)v.elementAt(i)).setHeader(viewport.getLocation());
            }
        }
    }
}
