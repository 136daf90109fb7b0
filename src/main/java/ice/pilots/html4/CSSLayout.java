package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * Builds the box tree of a document from its DOM and computed styles, lays it out for a
 * width, paints it, and answers where things are: hit tests, the text and the selection.
 * Zoom is in 1/256 (256 = 100 %); changing it builds the boxes again.
 */
class CSSLayout {
    StormData sdata;
    DDocument doc;
    DocPane docPane;
    /** the box of the root element */
    CSSBox topBox;
    BoxList boxList;
    /** DNode to its CSSAttribs[] by state: 0 normal, 1 hover, 2 active, 4 focus */
    Hashtable dynamicStyles = new Hashtable();
    /** an inline box to the block that replaced it */
    Hashtable substBoxes = new Hashtable();
    boolean doImageAnimation = true;
    int maxOutlineWidth;
    OutlinePainter outlinePainter = new OutlinePainter();
    DRange selection;
    boolean somethingSelected;
    int zoom = 256;
    boolean inPrintMode;
    /** whether a box is fixed in the viewport, to be placed again when it scrolls */
    boolean fixedBoxes;

    private CSSMatcher matcher;
    private FloatPainter floatPainter = new FloatPainter();
    private Hashtable textBoxes = new Hashtable();
    /** in print mode, the boxes the elements had before, given back after building */
    private Hashtable screenBoxes = new Hashtable();
    private DTextNode lineBreak;
    private boolean printBack = true, reflowPending;
    private int docWidth, docHeight, layoutWidth = -1, layoutHeight, mutation;
    private int[] caret = new int[4];

    CSSLayout(StormData sdata, DDocument doc, CSSMatcher matcher) {
        this.sdata = sdata;
        this.doc = doc;
        this.matcher = matcher;
        selection = new DRange(doc);
        boxList = new BoxList(this);
    }

    CSSLayout getCSSLayout() {
        return this;
    }

    // ---- building the boxes

    private void build() {
        clear();
        DElement root = (DElement)doc.getDocumentElement();
        if (root == null)
            return;
        CSSAttribs css = matcher.getStyle(root, null, zoom);
        // The root always becomes a block (41), whatever its style says.
        css.display = 41;
        strip(css);
        BlockBox top = new BlockBox(root, css, this, dynamic(root, null, css));
        topBox = top;
        setBox(root, top);
        CSSBox cur = top;
        // Each call returns the box that takes the next sibling, which can differ from cur once an
        // inline box has been replaced by a block.
        for (DNode c = root.first; c != null; c = c.next)
            cur = buildNode(c, cur, css);
        top.notifyChildrenGenerated();
        // A print build hands the elements their screen boxes back once its own tree is built.
        giveBack();
    }

    /**
     * The layout of a printout builds boxes for the elements that show on the screen; it keeps
     * their screen boxes and gives them back once it is built or disposed of.
     */
    private void setBox(DElement e, CSSBox b) {
        // Only the first box an element had is kept. An element without one is stored as itself,
        // since a Hashtable can't hold null.
        if (inPrintMode && !screenBoxes.containsKey(e))
            screenBoxes.put(e, e.hack_box == null ? (Object)e : e.hack_box);
        e.hack_box = b;
    }

    private void giveBack() {
        for (java.util.Enumeration k = screenBoxes.keys(); k.hasMoreElements(); ) {
            DElement e = (DElement)k.nextElement();
            Object b = screenBoxes.get(e);
            // An element that maps to itself had no screen box.
            e.hack_box = b == e ? null : (CSSBox)b;
        }
    }

    private void strip(CSSAttribs css) {
        // Backgrounds are dropped only when printing with background printing off.
        if (inPrintMode && !printBack) {
            css.background_color = null;
            css.background_image = null;
        }
    }

    private byte dynamic(DElement e, CSSAttribs parent, CSSAttribs css) {
        // A print layout keeps no dynamic styles. The 1 returned when states exist is passed to
        // the box as dyn.
        if (inPrintMode)
            return 0;
        CSSAttribs[] a = matcher.getDynamicStyles(e, parent, css, zoom);
        if (a == null)
            return 0;
        dynamicStyles.put(e, a);
        return 1;
    }

    /** The box that now stands for b, after inline boxes were turned into blocks. */
    private CSSBox current(CSSBox b) {
        for (Object o = substBoxes.get(b); o != null; o = substBoxes.get(b))
            b = (CSSBox)o;
        return b;
    }

    private PositionedBox positionedParent(CSSBox b) {
        for (; b != null; b = b.getParentBox())
            if (b instanceof PositionedBox && !(b instanceof BoxList) && b.css.position != 124)
                return (PositionedBox)b;
        return boxList;
    }

    /** Adds the boxes of n to parent; returns the box that takes n's next sibling. */
    private CSSBox buildNode(DNode n, CSSBox parent, CSSAttribs pcss) {
        // A column keeps being the current box, so the siblings that follow still land in it.
        if (parent instanceof TableColBox && !(n instanceof DElement))
            return parent; // columns hold nothing but columns
        if (n instanceof DTextNode) {
            TextBox t = new TextBox((DTextNode)n, this);
            // Registered so findBox, offsetAt and selectAll can map the node back to its box.
            textBoxes.put(n, t);
            return parent.addChild(t);
        }
        if (!(n instanceof DElement))
            return parent;
        DElement e = (DElement)n;
        CSSAttribs css = matcher.getStyle(e, pcss, zoom);
        int d = css.display;
        // Display none (8) drops the element and its whole subtree. Under a column, only columns
        // (52, 53) are kept.
        if (d == 8 || parent instanceof TableColBox && d != 52 && d != 53)
            return parent;
        strip(css);
        // Outlines with style none (8) don't count towards the widest outline.
        if (css.outline_style != 8 && css.outline_width > maxOutlineWidth)
            maxOutlineWidth = css.outline_width;
        byte dyn = dynamic(e, pcss, css);
        // Fixed (6) is placed like absolute. fixedBoxes makes scrolling lay out again.
        boolean abs = css.position == 126 || css.position == 6;
        fixedBoxes |= css.position == 6;
        // Float is ignored on absolute and fixed boxes.
        boolean flt = !abs && (css.float_type == 2 || css.float_type == 3);
        // Rows (51) may sit in a table or a row group; row groups (48 to 50) only directly in a
        // table.
        if ((abs || flt) && (d == 40 || d > 42 && d < 46)
            || d >= 48 && d <= 51 && !(parent instanceof TableBox
                                       || d == 51 && parent instanceof TableRowGroupBox))
            css.display = d = 41; // row groups and rows outside tables are blocks
        // Only display 40 to 42 can be a replaced object.
        ObjectPainter p = d <= 42 ? doc.getPilot().objectPool.getNodePainter(e) : null;
        CSSBox box;
        switch (d) {
        case 46: case 47:
            box = new TableBox(e, css, this);
            break;
        case 48: case 49: case 50:
            box = new TableRowGroupBox(e, css, this);
            break;
        case 51:
            box = new TableRowBox(e, css, this);
            break;
        case 52: case 53:
            box = new TableColBox(e, css, this);
            break;
        case 54: case 55:
            box = new TableCellBox(e, css, this, dyn);
            break;
        case 41: case 42:
            // Any non-static position wins over overflow. A box with an object painter never
            // becomes a ScrollBox.
            box = css.position != 124
                ? new PositionedBox(e, css, this, dyn, parent.getLast())
                : p == null && (css.overflow == 1 || css.overflow == 10) // auto, scroll
                ? new ScrollBox(e, css, this, dyn)
                : new BlockBox(e, css, this, dyn);
            break;
        default:
            box = new InlineBox(e, css, this, dyn);
        }
        setBox(e, box);
        if (css.background_image instanceof String)
            box.loadBackgroundImage(doc);
        // Absolute and fixed boxes go only to the positioned ancestor's list, not into parent's
        // children.
        if (abs)
            positionedParent(parent).add(box, parent);
        else if (flt) {
            BlockBox fb = box instanceof BlockBox ? (BlockBox)box : null;
            // The wrapper has no element and no dynamic styles, and inherits from the float's
            // parent style.
            if (fb == null) { // a floating table goes into an anonymous block
                CSSAttribs a = new CSSAttribs(sdata, pcss);
                a.display = 41;
                fb = new BlockBox(null, a, this, (byte)0);
                fb.addChild(box);
            }
            parent.addChild(new FloatBox(fb, this, css.float_type == 3));
        } else {
            parent.addChild(box);
            // A positioned box in the flow (not absolute or fixed) also joins its positioned
            // ancestor's list. Skipped when addChild left it without a parent box.
            if (box instanceof PositionedBox && box.getParentBox() != null)
                positionedParent(box.getParentBox()).add(box, box.getParentBox());
        }
        // The scroll painter is added before the content, so it is the box's first child.
        if (box instanceof ScrollBox)
            box.addChild(new ObjectBox(doc.getPilot().objectPool.getScrollPainter(e, css.overflow == 10), this));
        if (p != null)
            box.addChild(new ObjectBox(p, this));
        else if (e.tagId == 14) { // BR
            // One newline node serves every BR in the layout. It is never put in textBoxes, so
            // hits on it find no text node.
            if (lineBreak == null)
                lineBreak = new DTextNode(doc, new char[] {'\n'}, true);
            box.addChild(new TextBox(lineBreak, this));
        } else {
            CSSBox cur = box;
            for (DNode c = e.first; c != null; c = c.next)
                cur = buildNode(c, cur, css);
        }
        // Called only after all of the element's children are built.
        if (e.hack_box != null)
            e.hack_box.notifyChildrenGenerated();
        // Adding children may have replaced parent, so the box now standing for it is returned.
        return current(parent);
    }

    /** Disposes of the boxes; the next layout builds them again. */
    void clear() {
        if (topBox != null)
            topBox.dispose();
        topBox = null;
        // The screen boxes must be given back before their table is emptied, or the elements keep
        // print boxes.
        giveBack();
        screenBoxes.clear();
        boxList.clear();
        boxList = new BoxList(this);
        floatPainter.clear();
        substBoxes.clear();
        dynamicStyles.clear();
        textBoxes.clear();
        maxOutlineWidth = 0;
        fixedBoxes = false;
        selection.empty();
        somethingSelected = false;
    }

    /** The box of an element or a text node, or null. */
    CSSBox findBox(DNode n) {
        if (n instanceof DElement)
            return ((DElement)n).hack_box;
        return (CSSBox)textBoxes.get(n);
    }

    CSSAttribs getDynamicStyle(InlineBox b, int state) {
        CSSAttribs[] a = (CSSAttribs[])dynamicStyles.get(b.getDomNode());
        // Null when the node has no dynamic styles or the state is out of range.
        return a == null || state < 0 || state >= a.length ? null : a[state];
    }

    // ---- layout and painting

    void setLayoutZoom(int zoom) {
        // Lengths are stored with zoom applied, so a new zoom needs new boxes.
        if (zoom != this.zoom) {
            this.zoom = zoom;
            clear();
        }
    }

    int getLayoutZoom() {
        return zoom;
    }

    /** Whether backgrounds are printed. */
    void setPrintBack(boolean flag) {
        // strip runs while building, so a change only takes effect after a rebuild.
        if (flag != printBack) {
            printBack = flag;
            clear();
        }
    }

    /** Lays the document out for a pane w wide and h high; a changed DOM is built again. */
    void layout(int w, int h) {
        // A DOM changed since the last layout gets its boxes built again.
        if (topBox != null && doc.getMutation() != mutation)
            clear();
        if (topBox == null)
            build();
        // The size is kept even with no root, so refresh can lay out again later.
        layoutWidth = w;
        layoutHeight = h;
        docWidth = docHeight = 0;
        if (topBox == null)
            return;
        // Minimum and maximum widths must be known before layout.
        topBox.calcMinMaxWidths();
        topBox.ox = topBox.oy = 0;
        // Floats are collected again on every layout.
        floatPainter.clear();
        FloatManager m = new FloatManager(0, w);
        topBox.layout(w, h, m);
        topBox.height += m.skipTill(w);
        floatPainter.add(m.getFirstFloater());
        // Reset before boxList.layout sets the extent of the absolute boxes.
        boxList.maxWidth = boxList.maxHeight = 0;
        boxList.layout(topBox);
        // The widest of pane, root minimum and absolute boxes: w 800, minWidth 950, maxWidth 600
        // give 950.
        docWidth = Math.max(Math.max(w, topBox.minWidth), boxList.maxWidth);
        docHeight = Math.max(topBox.height, boxList.maxHeight);
        // Recorded only after a complete layout, so a failed one is built again next time.
        mutation = doc.getMutation();
    }

    int getWidth() {
        return docWidth;
    }

    int getHeight() {
        return docHeight;
    }

    /** Lays out again with the last size, later on the event thread, and repaints. */
    void refresh() {
        // At most one reflow is queued. A layout shown in no pane never reflows.
        if (docPane == null || reflowPending)
            return;
        reflowPending = true;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                reflowPending = false;
                // layoutWidth stays -1 until the first layout.
                if (layoutWidth >= 0 && docPane != null) {
                    layout(layoutWidth, layoutHeight);
                    docPane.docSizeChanged();
                }
            }
        });
    }

    void paint(Graphics g) {
        if (topBox == null)
            return;
        Rectangle r = g.getClipBounds();
        if (r == null) {
            // Without a clip, everything up to the larger of document and pane is painted.
            g.setClip(0, 0, Math.max(docWidth, layoutWidth), Math.max(docHeight, layoutHeight));
            r = g.getClipBounds();
        }
        Color bg = topBox.css.background_color;
        CSSBox f = topBox.getFirstChild();
        // The canvas colour comes from the root, else its first child, else white.
        if (bg == null)
            bg = f != null && f.css != null && f.css.background_color != null
                ? f.css.background_color : Color.white;
        g.setColor(bg);
        g.fillRect(r.x, r.y, r.width, r.height);
        // Outlines are gathered while the flow is drawn and painted last, over floats and
        // positioned boxes.
        outlinePainter.reset();
        outlinePainter.drawBox(g, topBox, topBox.ox, topBox.oy);
        floatPainter.paintNegativeZ_Indices(g);
        floatPainter.paintPositiveZ_Indices(g);
        boxList._paint(g);
        outlinePainter.paintOutlines(g);
    }

    /** Draws a replaced object; the printer draws components its own way. */
    void paintCallback(Graphics g, ObjectPainter painter) {
        painter.paint(g);
    }

    /** The box at the document point; rv gets the point relative to it. */
    CSSBox getBoxAt(int x, int y, Point rv) {
        if (topBox == null)
            return null;
        // Hit tests run in reverse paint order: positioned boxes, then floats, then the flow,
        // relative to the top box's origin.
        CSSBox b = boxList._getBoxAt(x, y, rv);
        if (b == null)
            b = floatPainter.getBoxAt(x, y, rv);
        if (b == null)
            b = topBox.getBoxAt(x - topBox.ox, y - topBox.oy, rv);
        return b;
    }

    // ---- text, caret and selection (types: 1 character, 2 word, 3 sentence)

    int getCount(int type) {
        return topBox == null ? 0 : topBox.getCount(type, new Point());
    }

    private CSSBox boxAtIndex(int type, int index) {
        if (topBox == null || type < 1 || type > 3 || index < 0)
            return null;
        // All three counts are refreshed before a search by index.
        for (int t = 1; t <= 3; t++)
            getCount(t);
        return topBox.findChildByIndex_r(type, index, new Point());
    }

    /** The text item of the type at the index; with move the caret goes there. */
    String getText(int type, int index, boolean move) {
        CSSBox b = boxAtIndex(type, index);
        if (b == null)
            return null;
        AccessPosition ap = new AccessPosition();
        String s = b.getText(type, index, ap);
        if (move) {
            // caret is indexed by type; slot 0 is never used.
            caret[1] = ap._characterInDoc;
            caret[2] = ap._wordInDoc;
            caret[3] = ap._sentenceInDoc;
        }
        return s;
    }

    String getCurrentText(int type) {
        return type < 1 || type > 3 ? null : getText(type, caret[type], false);
    }

    String getNext(int type) {
        return type < 1 || type > 3 ? null : getText(type, caret[type] + 1, true);
    }

    String getPrevious(int type) {
        return type < 1 || type > 3 ? null : getText(type, caret[type] - 1, true);
    }

    void positionToIndex(int type, int index) {
        if (type >= 1 && type <= 3)
            caret[type] = index;
    }

    int getCaretPosition(int type) {
        return type < 1 || type > 3 ? -1 : caret[type];
    }

    DNode getNodeByIndex(int type, int index) {
        CSSBox b = boxAtIndex(type, index);
        return b == null ? null : b.getDomNode();
    }

    CSSAttribs getCharAttribs(int index) {
        CSSBox b = boxAtIndex(1, index);
        return b == null ? null : b.css;
    }

    /** The character offset in its text node at the document point; n[0] gets the node. */
    private int offsetAt(int x, int y, DNode[] n) {
        Point rv = new Point();
        CSSBox b = getBoxAt(x, y, rv);
        n[0] = null;
        // Only boxes registered in textBoxes count as text, so BR newlines and objects give no
        // node.
        if (!(b instanceof TextBox) || textBoxes.get(b.getDomNode()) != b)
            return 0;
        n[0] = b.getDomNode();
        // A negative index is clamped to the node's start.
        return Math.max(0, ((TextBox)b).getCharacterIndex(rv.x, false));
    }

    /** The character index in the document at the pane point, or -1. */
    int getIndexAtPoint(int x, int y, int scrollX, int scrollY) {
        DNode[] n = new DNode[1];
        int off = offsetAt(x + scrollX, y + scrollY, n);
        if (n[0] == null)
            return -1;
        getCount(1);
        // Starting offsets are set by counting, so characters are counted first.
        return findBox(n[0]).getStartingCharacterOffset() + off;
    }

    String getTextAt(int type, int x, int y, int scrollX, int scrollY) {
        int i = getIndexAtPoint(x, y, scrollX, scrollY);
        // An index of -1 makes boxAtIndex return null.
        CSSBox b = boxAtIndex(1, i);
        if (b == null || type < 1 || type > 3)
            return null;
        AccessPosition ap = new AccessPosition();
        String s = b.getText(1, i, ap);
        // Words and sentences are found through the document index of the character under the
        // point.
        return type == 1 ? s : getText(type, type == 2 ? ap._wordInDoc : ap._sentenceInDoc, false);
    }

    private void select(DNode n1, int o1, DNode n2, int o2) {
        if (n1 == null || n2 == null) {
            clearSelection();
            return;
        }
        selection.setRange(n1, o1, n2, o2);
        somethingSelected = true;
        if (docPane != null)
            docPane.reqRepaint();
    }

    /** The offset of the text nearest to the document point on its row; n[0] gets the node. */
    private int rowOffset(int x, int y, DNode[] n) {
        // x is clamped into the document, then the search widens one pixel left and right at a
        // time, up to the document width.
        x = Math.max(0, Math.min(x, getWidth() - 1));
        int o = offsetAt(x, y, n);
        for (int d = 1; n[0] == null && d < getWidth(); d++) {
            o = offsetAt(x - d, y, n);
            if (n[0] == null)
                o = offsetAt(x + d, y, n);
        }
        return o;
    }

    /**
     * Selects the text between two pane points; the second one, past a line's end or in blank
     * space, ends it at the nearest text of its row, else of the nearest row with text.
     */
    void setSelection(int x1, int y1, int x2, int y2, int scrollX, int scrollY) {
        DNode[] n = new DNode[1];
        int o1 = offsetAt(x1 + scrollX, y1 + scrollY, n);
        DNode n1 = n[0];
        int y = y2 + scrollY, row = y, near = Integer.MAX_VALUE;
        int o2 = rowOffset(x2 + scrollX, y, n);
        if (n[0] == null) {
            // With no text on the row, the row of the nearest text box is used.
            for (Object b : textBoxes.values()) {
                TextBox t = (TextBox)b;
                Rectangle r = new Rectangle();
                // Boxes without a parent or text keep an empty rectangle, whose height of 0 skips
                // them.
                if (t.parentBox != null && !t.isEmpty())
                    t.findBoundingBox(r);
                // y clamped into the box; a box from 100 to 119 with y 150 gives row 119 at
                // distance 31. Boxes spanning y were already tried.
                int ry = Math.max(r.y, Math.min(y, r.y + r.height - 1));
                if (r.height > 0 && ry != y && Math.abs(ry - y) < near) {
                    near = Math.abs(ry - y);
                    row = ry;
                }
            }
            o2 = rowOffset(x2 + scrollX, row, n);
        }
        select(n1, o1, n[0], o2);
    }

    /** Selects the word at the pane point. */
    void selectWord(int x, int y, int scrollX, int scrollY) {
        DNode[] n = new DNode[1];
        int o = offsetAt(x + scrollX, y + scrollY, n);
        if (n[0] == null)
            return;
        char[] t = ((DTextNode)n[0]).text;
        // Offset clamped to the text. On a character that is neither letter nor digit, with no
        // word before it, the selection is empty.
        int s = Math.min(o, t.length), e = s;
        while (s > 0 && Character.isLetterOrDigit(t[s - 1]))
            s--;
        while (e < t.length && Character.isLetterOrDigit(t[e]))
            e++;
        select(n[0], s, n[0], e);
    }

    void selectAll() {
        DTextNode first = null, last = null;
        // Document order walk; only text nodes that have a box are selectable.
        for (DNode n = doc; n != null; ) {
            if (n instanceof DTextNode && textBoxes.get(n) != null) {
                if (first == null)
                    first = (DTextNode)n;
                last = (DTextNode)n;
            }
            if (n.first != null)
                n = n.first;
            else {
                while (n != null && n.next == null)
                    n = n.parent;
                if (n != null)
                    n = n.next;
            }
        }
        if (first != null)
            select(first, 0, last, last.text.length);
    }

    void clearSelection() {
        selection.empty();
        somethingSelected = false;
        if (docPane != null)
            docPane.reqRepaint();
    }

    String getSelectedText() {
        return somethingSelected ? selection.toString() : null;
    }

    private int docIndex(DNode n, int offset) {
        // -1 when nothing is selected or the node has no box.
        CSSBox b = somethingSelected ? findBox(n) : null;
        if (b == null)
            return -1;
        getCount(1);
        return b.getStartingCharacterOffset() + offset;
    }

    int getSelectionStart() {
        return docIndex(selection.startContainer, selection.startOffset);
    }

    int getSelectionEnd() {
        return docIndex(selection.endContainer, selection.endOffset);
    }

    /**
     * The component a pilot's DocPane shows: it paints the layout, lays it out again when the
     * pane's width changes, and scrolls with the keys ScrollHandler knows. Form controls are
     * its children, placed where their boxes are.
     */
    static class DocCanvas extends Panel {
        private final ScrollHandler scroller;
        private CSSLayout layout;
        private DocPane pane;
        private final KeyAdapter keys = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                case KeyEvent.VK_UP: case KeyEvent.VK_DOWN: case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT: case KeyEvent.VK_PAGE_UP: case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_HOME: case KeyEvent.VK_END:
                    scroller.scrollRequest(e.getKeyCode());
                }
            }
        };

        DocCanvas(ThePilot pilot) {
            scroller = new ScrollHandler(pilot);
            setLayout(null);
            setBackground(Color.white);
            addKeyListener(keys);
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // Clicking takes focus so the key listener gets the scroll keys.
                    requestFocus();
                }
            });
        }

        /** Shows the layout in the pane; on the event thread. */
        void show(CSSLayout l, DocPane p) {
            // The old layout loses its pane, so its refresh does nothing from then on.
            if (layout != null && layout != l)
                layout.docPane = null;
            layout = l;
            l.docPane = p;
            // Listeners are added once per pane; those on an earlier pane stay there.
            if (pane != p) {
                pane = p;
                p.addKeyListener(keys);
                p.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                        // Only a width change relays out; a height change alone does not.
                        if (layout != null && layout.layoutWidth != pane.getPaneWidth())
                            relayout();
                    }
                });
                AdjustmentListener a = e -> {
                    // Scrolling relays out only while fixed boxes need placing again.
                    if (layout != null && layout.fixedBoxes) {
                        layout.layout(pane.getPaneWidth(), pane.getPaneHeight());
                        repaint();
                    }
                };
                p.getHAdjustable().addAdjustmentListener(a);
                p.getVAdjustable().addAdjustmentListener(a);
            }
            // The scroll position is reset before the new layout.
            p.setScrollPosition(0, 0);
            relayout();
        }

        /** Lays the document out for the pane's size; on the event thread. */
        void relayout() {
            if (layout == null || pane == null)
                return;
            layout.layout(pane.getPaneWidth(), pane.getPaneHeight());
            pane.docSizeChanged();
        }

        public Dimension getPreferredSize() {
            CSSLayout l = layout;
            // A layout-less canvas asks for 1 by 1.
            return l == null ? new Dimension(1, 1) : new Dimension(l.getWidth(), l.getHeight());
        }

        public void update(Graphics g) {
            // The background isn't cleared first; CSSLayout.paint fills the whole clip itself.
            paint(g);
        }

        public void paint(Graphics g) {
            CSSLayout l = layout;
            if (l != null)
                l.paint(g);
        }
    }
}
