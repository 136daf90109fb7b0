/*
 * Builds one AWT widget for a form element, sizes it from font metrics and the element's
 * attributes, and keeps the widget and the element in step in both directions. The constructor
 * picks the widget, works out prefW/prefH and copies the element's state in through
 * onOptionSelectionChange. User events (actionPerformed, itemStateChanged, textValueChanged) write
 * to the element, and the On- callbacks rebuild or resync the widget. Layout gives the size
 * through setPainterSize, and each paint moves the panel into the document canvas at the painted
 * spot; dispose takes it out.
 */
package ice.pilots.html4;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.geom.AffineTransform;

/**
 * Shows a form control in the page as AWT components: a text field, text area, checkbox,
 * button, image, file field, choice or list in a panel. The panel is placed in the document's
 * canvas where the control's ObjectBox paints it; the user's changes go to the element, and
 * the element's changes come back through onOptionSelectionChange.
 */
class FormControl implements DSelectElement.SelectPainter, ActionListener, ItemListener, TextListener {
    /**
     * Shared by every control for both the metrics and the panel's font, so the computed sizes
     * match what is shown.
     */
    private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);

    private final FormTypeElement elem;
    /**
     * Holds the control in CENTER and, for a file field, a Browse button in EAST.
     */
    final Panel panel = new Panel(new BorderLayout());
    private TextComponent text;
    private Checkbox check;
    private Choice choice;
    private List list;
    private ObjectBox box;
    /**
     * prefW and prefH are fixed by the constructor and image; width and height come from layout
     * through setPainterSize.
     */
    private int prefW, prefH, width, height;
    /**
     * Once set, paint does nothing, so a disposed panel is never put back in the canvas.
     */
    private boolean disposed;

    /** The control of the element, or null for a hidden field. */
    static FormControl create(FormTypeElement e) {
        // Callers get null for a hidden input and must expect it.
        if (e instanceof DInputElement && ((DInputElement)e).getType().equals("hidden"))
            return null;
        return new FormControl(e);
    }

    private FormControl(FormTypeElement e) {
        elem = e;
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(FONT);
        // cw is the width of 'm' and lh the line height; every size formula below uses them.
        int cw = fm.charWidth('m'), lh = fm.getHeight();
        panel.setFont(FONT);
        Component c;
        if (e instanceof DSelectElement) {
            DSelectElement s = (DSelectElement)e;
            int rows = s.getAttributeAsInt("size");
            // A list is used when the select allows multiple choices or has size over 1; for
            // example, size 4 gives a 4-row list with prefH = 4 * (lh + 5) + 12.
            if (s.getMultiple() || rows > 1) {
                c = list = new List(Math.max(rows, 1), s.getMultiple());
                list.addItemListener(this);
                prefH = Math.max(rows, 1) * (lh + 5) + 12;
            } else {
                c = choice = new Choice();
                choice.addItemListener(this);
                prefH = lh + 10;
            }
            // The widget is filled before it is measured. The width is the widest option label
            // plus 40, and the two indent spaces of grouped options count.
            fill();
            prefW = 0;
            for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o))
                prefW = Math.max(prefW, fm.stringWidth(label(o)));
            prefW += 40;
        } else {
            DInputElement in = (DInputElement)e;
            String t = in.getType();
            if (t.equals("textarea")) {
                // cols and rows default to 20 and 2; with cw 10 and lh 15 this gives prefW 224 and
                // prefH 42.
                int cols = in.getIntAttribute("cols", 20), rows = in.getIntAttribute("rows", 2);
                c = text = new TextArea("", rows, cols, TextArea.SCROLLBARS_VERTICAL_ONLY);
                prefW = cols * cw + 24;
                prefH = rows * lh + 12;
            } else if (t.equals("checkbox") || t.equals("radio")) {
                // a group of its own makes a radio button look like one
                c = check = new Checkbox(null, t.equals("radio") ? new CheckboxGroup() : null, false);
                check.addItemListener(this);
                prefW = prefH = 20;
            } else if (t.equals("image")) {
                // image sets prefW and prefH itself.
                c = image(in);
            } else if (t.equals("text") || t.equals("password") || t.equals("file")) {
                int cols = in.getIntAttribute("size", 20);
                TextField f = new TextField(cols);
                if (t.equals("password"))
                    f.setEchoChar('*');
                f.addActionListener(this);
                c = text = f;
                prefW = cols * cw + 12;
                prefH = lh + 10;
                // The Browse button's text width plus 20 is added to the field width.
                if (t.equals("file")) {
                    Button b = new Button("Browse...");
                    b.addActionListener(ev -> browse());
                    panel.add(b, BorderLayout.EAST);
                    prefW += fm.stringWidth("Browse...") + 20;
                }
            } else {
                // Elements with tag id 15 label the button with their trimmed text, other elements
                // with their value. A null value falls back to a label chosen by type, so an
                // unknown type gets an empty button.
                String v = in.tagId == 15 ? in.getTextContent().trim() : in.getValue();
                if (v == null)
                    v = t.equals("reset") ? "Reset" : t.equals("submit") ? "Submit" : "";
                Button b = new Button(v);
                b.addActionListener(this);
                c = b;
                prefW = fm.stringWidth(v) + 24;
                prefH = lh + 10;
            }
            // text exists only for textarea, text, password and file, which honour read-only and
            // report each edit.
            if (text != null) {
                text.setEditable(!in.getReadOnly());
                text.addTextListener(this);
            }
        }
        c.setEnabled(!disabled());
        panel.add(c, BorderLayout.CENTER);
        // Copies the element's current value, checked state or selection into the new widget.
        onOptionSelectionChange();
    }

    private boolean disabled() {
        return elem instanceof DSelectElement ? ((DSelectElement)elem).getDisabled()
            : ((DInputElement)elem).getDisabled();
    }

    /** An image button: the image, submitting with the point clicked. */
    private Component image(final DInputElement in) {
        // The URL from attribute 102 is resolved against the document and loaded through the
        // pilot's object pool.
        final Image img = elem.doc.pilot.objectPool.loadImage(elem.doc.resolveUrl(in.getAttribute(102)));
        Canvas c = new Canvas() {
            public void paint(Graphics g) {
                // With no image a plain frame is drawn instead.
                if (img != null)
                    g.drawImage(img, 0, 0, getWidth(), getHeight(), this);
                else
                    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        };
        c.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                // The click point, in the canvas's own coordinates, is stored on the element
                // before click runs so that the click can use it.
                in.clickX = ev.getX();
                in.clickY = ev.getY();
                in.click();
            }
        });
        // The width and height attributes win; without them the image's own size is used, or 20
        // when there is no image.
        prefW = in.getIntAttribute("width", img == null ? 20 : img.getWidth(null));
        prefH = in.getIntAttribute("height", img == null ? 20 : img.getHeight(null));
        return c;
    }

    private void browse() {
        Container c = panel;
        // The dialog is owned by the frame holding the page, or by a new frame when the panel has
        // none.
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        FileDialog d = new FileDialog(c != null ? (Frame)c : new Frame());
        // A FileDialog is modal, so this blocks until the user closes it.
        d.setVisible(true);
        // Cancelling leaves getFile null and changes nothing.
        if (d.getFile() != null) {
            text.setText(new java.io.File(d.getDirectory(), d.getFile()).getPath());
            ((DInputElement)elem).setValueByUser(text.getText());
        }
    }

    private static String label(DOptionElement o) {
        // Options whose parent has tag id 62 get two leading spaces.
        return (o.parent != null && o.parent.getNameId() == 62 ? "  " : "") + o.getText();
    }

    /** Lists the select's options; the options of an OPTGROUP are indented. */
    private void fill() {
        DSelectElement s = (DSelectElement)elem;
        // Exactly one of list and choice exists for a select; it is emptied and refilled in option
        // order.
        if (list != null)
            list.removeAll();
        else
            choice.removeAll();
        for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o))
            if (list != null)
                list.add(label(o));
            else
                choice.add(label(o));
    }

    // ---- the user

    public void actionPerformed(ActionEvent e) {
        DInputElement in = (DInputElement)elem;
        // Enter in any TextField (text, password, file) submits the form when there is one; every
        // other action comes from a button and clicks the element.
        if (e.getSource() instanceof TextField) {
            // Enter in a text field submits its form
            DFormElement f = in.getDForm();
            if (f != null)
                f.submit(in);
        } else
            in.click();
    }

    public void textValueChanged(TextEvent e) {
        ((DInputElement)elem).setValueByUser(text.getText());
    }

    public void itemStateChanged(ItemEvent e) {
        if (check != null) {
            DInputElement in = (DInputElement)elem;
            boolean radio = in.getType().equals("radio");
            // A click can never uncheck a radio, so its box is forced back on.
            if (radio)
                check.setState(true);
            in.setChecked(radio || check.getState(), true);
            in.dispatchEvent(new DEvent("click", in));
        } else {
            DSelectElement s = (DSelectElement)elem;
            // A list reports the row index as the event's item; a choice is read for its selected
            // index.
            s.setSelectedIndexByUser(list != null ? (Integer)e.getItem() : choice.getSelectedIndex());
        }
    }

    // ---- the element

    public void onOptionSelectionChange() {
        if (elem instanceof DInputElement) {
            DInputElement in = (DInputElement)elem;
            String v = in.getValue();
            // The field is written only when its text differs, so a value that came from the field
            // itself is not written back.
            if (text != null && !text.getText().equals(v == null ? "" : v))
                text.setText(v == null ? "" : v);
            // a radio's own group keeps its box drawn checked until the group lets it go
            if (check != null && !in.getChecked() && check.getCheckboxGroup() != null)
                check.getCheckboxGroup().setSelectedCheckbox(null);
            // The checkbox state is taken from the element's checked state each time, whether the
            // element or the user changed it.
            if (check != null)
                check.setState(in.getChecked());
            return;
        }
        DSelectElement s = (DSelectElement)elem;
        int i = 0;
        // i matches the widget row, since fill adds the options in the same
        // firstDOption/nextDOption order.
        for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o), i++)
            if (list != null) {
                if (o.getSelected())
                    list.select(i);
                else
                    list.deselect(i);
            }
        // An index of -1 or one past the choice's items leaves the choice as it is.
        if (choice != null && s.getSelectedIndex() >= 0 && s.getSelectedIndex() < choice.getItemCount())
            choice.select(s.getSelectedIndex());
    }

    public void onOptionAttrChange(DOptionElement option, DAttr attr) {
        // Any option attribute change rebuilds the whole widget, since a label or a selection may
        // have changed.
        onOptionStructChange();
    }

    public void onOptionStructChange() {
        // Refilling clears the widget's selection, so the element's selection is applied again
        // afterwards.
        fill();
        onOptionSelectionChange();
    }

    // ---- the page

    public ObjectBox getBox() {
        return box;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public int getPrefWidth() {
        return prefW;
    }

    public int getPrefHeight() {
        return prefH;
    }

    public void setPainterSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFontHints(CSSAttribs css) {
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void setBorderVisible(boolean visible) {
    }

    /**
     * Puts the panel in the document's canvas where the box paints it (g is translated to
     * there); a printout draws the panel instead.
     */
    public void paint(Graphics g) {
        CSSLayout l = box == null ? null : box.cssLayout;
        // Nothing is drawn before layout gives a box or after dispose.
        if (l == null || disposed)
            return;
        // The panel is drawn into the printout only when it could not be placed in the canvas.
        if (!place(panel, l, g, width, height))
            panel.printAll(g);
    }

    /**
     * Puts c, width by height, in the document's canvas of l where g is translated to; false
     * in a printout, which draws c instead.
     */
    static boolean place(Component c, CSSLayout l, Graphics g, int width, int height) {
        // Placing needs a live document pane and a Graphics2D to read the transform from; printing
        // always draws instead.
        if (l.inPrintMode || l.docPane == null || !(g instanceof Graphics2D))
            return false;
        // The canvas is taken to be the first child of the document pane.
        Container canvas = (Container)l.docPane.getComponent(0);
        AffineTransform t = ((Graphics2D)g).getTransform();
        // Dividing the translation by the scale gives unscaled pixels; for example, a translation
        // of 200 at scale 2 places the control at x 100.
        int x = (int)Math.round(t.getTranslateX() / t.getScaleX());
        int y = (int)Math.round(t.getTranslateY() / t.getScaleY());
        // The control is added once and moved on later paints.
        if (c.getParent() != canvas)
            canvas.add(c);
        // Bounds are set and the control validated only when they change, so repaints do not cause
        // relayout.
        if (c.getX() != x || c.getY() != y || c.getWidth() != width || c.getHeight() != height) {
            c.setBounds(x, y, width, height);
            c.validate();
        }
        return true;
    }

    /** Takes the panel out of the page, for good. */
    void dispose() {
        // Set first so a paint that comes later does not add the panel back.
        disposed = true;
        Container c = panel.getParent();
        if (c != null)
            c.remove(panel);
    }
}
