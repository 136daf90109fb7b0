/*
 * Lays out and paints one CSS block. normalize first makes the children either all blocks or one
 * inline run; calcMinMaxWidths gives the widths a parent needs, and layout then either stacks
 * child blocks with collapsed vertical margins or cuts the inline run into lines that flow around
 * floats held in a shared FloatManager. The per-line arrays filled by layout are what paint,
 * getBoxAt, shiftContent and recordBoundingBoxForInline read, so those give nothing useful before
 * a layout. A block laid out through layoutRoot keeps its own floats and paints and hit-tests them
 * itself.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A block box. Its children are either all blocks stacked vertically
 * (<code>isPureBlock</code>), or one inline run that is cut into lines; mixed content is put
 * into anonymous blocks once the children are known.
 */
class BlockBox extends InlineBox {

    /**
     * Marks a width, height or margin given as auto.
     */
    static final int AUTO = -123456;

    /**
     * Set by normalize: true when at least one child is a block.
     */
    boolean isPureBlock;

    /** per line: start in the run, width in the run, line height */
    int[] lines = new int[0];

    /**
     * Three times the number of lines; loops run to sizeLines / 3.
     */
    int sizeLines;

    /**
     * Indexed by line number: the line's x and y offset in this box and its LineBox with the
     * vertical metrics.
     */
    private int[] lineX, lineY;
    private LineBox[] lineBoxes;
    /**
     * Lets normalize run its work once although it is called from several entry points.
     */
    private boolean normalized;
    /** floats of the formatting context this block starts, painted by the block */
    private FloatPainter floats;

    BlockBox(DElement e, CSSAttribs css, CSSLayout cssLayout, byte dynamic) {
        super(e, css, cssLayout, dynamic);
    }

    int getType() {
        return BOX_BLOCK;
    }

    /** A margin of c: 0 for auto, a percentage (flag bit) of the containing block's width. */
    static int margin(CSSAttribs c, int v, int bit, int base) {
        // Example: v 10 with the bit set and base 300 gives 30; calcMinMaxWidths passes base 0, so
        // percentage margins count as 0 there.
        return v == AUTO ? 0 : (c.percentage_flag & bit) != 0 ? base * v / 100 : v;
    }

    private boolean positioned() {
        // A PositionedBox with position other than 124; findAbsolutePosition stops climbing at
        // such a box.
        return this instanceof PositionedBox && css.position != 124;
    }

    private boolean noMargins() {
        // Horizontal margins are ignored for table cells, blocks inside a float and position 126
        // or 6.
        return this instanceof TableCellBox || parentBox instanceof FloatBox
            || css.position == 126 || css.position == 6;
    }

    void notifyChildrenGenerated() {
        normalize();
    }

    /**
     * Makes the children all blocks or all inline: runs of inline children between blocks go
     * into anonymous blocks, runs of blank text are dropped.
     */
    void normalize() {
        if (normalized)
            return;
        normalized = true;
        isPureBlock = false;
        // First pass only decides the mode; without a block child the inline children stay as they
        // are.
        for (CSSBox b = first; b != null; b = b.next)
            if (b.getType() == BOX_BLOCK)
                isPureBlock = true;
        if (!isPureBlock)
            return;
        CSSBox b = first;
        first = last = null;
        BlockBox anon = null;
        while (b != null) {
            CSSBox n = b.next;
            // Each box is cut loose before it is reattached, so the rebuilt list ends cleanly.
            b.next = null;
            int t = b.getType();
            // Blocks, and float placeholders or empty text met while no anonymous block is open,
            // close the current anonymous block; boxes of type BOX_DEFAULT are not reattached and
            // so leave the tree.
            if (t == BOX_BLOCK || (anon == null && (t == BOX_FLOAT_PLACEHOLDER
                    || (b instanceof TextBox && ((TextBox)b).isEmpty())))) {
                anon = null;
                if (t != BOX_DEFAULT)
                    append(b);
            } else {
                if (anon == null) {
                    // The anonymous block takes this block's styles with display 41 and has no
                    // element.
                    CSSAttribs a = new CSSAttribs(cssLayout.sdata, css);
                    a.display = 41;
                    anon = new BlockBox(null, a, cssLayout, (byte)0);
                    append(anon);
                }
                anon.append(b);
            }
            b = n;
        }
    }

    private void append(CSSBox b) {
        if (first == null)
            first = b;
        else
            last.next = b;
        last = b;
        b.setParentBox(this);
    }

    void calcMinMaxWidths() {
        normalize();
        int min = 0, max = 0;
        if (isPureBlock) {
            for (CSSBox b = first; b != null; b = b.next) {
                // Position 126 and 6 children do not count; float placeholders add no margins.
                if (b.css == null || b.css.position == 126 || b.css.position == 6)
                    continue;
                b.calcMinMaxWidths();
                int m = b.getType() == BOX_FLOAT_PLACEHOLDER ? 0
                    : margin(b.css, b.css.margin_left, 0x40, 0)
                    + margin(b.css, b.css.margin_right, 0x80, 0);
                min = Math.max(min, b.minWidth + m);
                max = Math.max(max, b.maxWidth + m);
            }
        } else {
            calcBreaks();
            int[] br = new int[numBreaks];
            getBreaks(br, 0);
            // Break positions are offsets in the run, negative for forced breaks; min is the
            // widest piece between breaks. Example: breaks 40 and -90 with totalWidth 120 give
            // pieces 40, 50 and 30, so min is 50.
            int p = 0;
            for (int i = 0; i < br.length; i++) {
                int a = Math.abs(br[i]);
                min = Math.max(min, a - p);
                p = a;
            }
            min = Math.max(min, totalWidth - p);
            max = totalWidth;
            // Floats raise min to their own min and add their max widths beside the text.
            for (FloatBox f = nextFloat(this, null); f != null; f = nextFloat(this, f)) {
                f.calcMinMaxWidths();
                min = Math.max(min, f.minWidth);
                max += f.maxWidth;
            }
        }
        // A fixed, non-percentage width sets both widths, except in table cells.
        if (css.width != AUTO && (css.percentage_flag & 0x100000) == 0
                && !(this instanceof TableCellBox))
            min = max = css.width;
        int bp = css.border_left_width + css.border_right_width
            + css.padding_left + css.padding_right;
        minWidth = min + bp;
        maxWidth = max + bp;
    }

    /** The float placeholder after <code>after</code> in the inline run of b, in order. */
    private static FloatBox nextFloat(CSSBox b, FloatBox after) {
        // The one-element array carries the "after passed" flag through the recursion; null after
        // returns the first float. Each call rescans from the first child.
        boolean[] seen = {after == null};
        return findFloat(b, after, seen);
    }

    private static FloatBox findFloat(CSSBox b, FloatBox after, boolean[] seen) {
        for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
            if (c instanceof FloatBox) {
                if (seen[0])
                    return (FloatBox)c;
                if (c == after)
                    seen[0] = true;
            } else if (c.getType() == BOX_INLINE) {
                FloatBox f = findFloat(c, after, seen);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Lays the box out as the root of its own formatting context, w wide. */
    void layoutRoot(int w, int h) {
        // A fresh FloatManager of width w makes this block its own float context; its height then
        // grows by m.skipTill(w) and the floats placed are kept for painting and hit tests.
        FloatManager m = new FloatManager(0, w);
        layout(w, h, m);
        height += m.skipTill(w);
        floats = null;
        if (m.getFirstFloater() != null) {
            floats = new FloatPainter();
            floats.add(m.getFirstFloater());
        }
    }

    void layout(int pcw, int pch, FloatManager m) {
        normalize();
        // The first block laid out with a manager becomes its root.
        if (m.root == null)
            m.root = this;
        boolean noMargins = noMargins();
        int ml = noMargins ? 0 : margin(css, css.margin_left, 0x40, pcw);
        int mr = noMargins ? 0 : margin(css, css.margin_right, 0x80, pcw);
        int bp = css.border_left_width + css.border_right_width
            + css.padding_left + css.padding_right;
        int cw;
        // Content width: table cells fill pcw less borders and padding, position 126 or 6 take
        // pcw, a fixed width may be a percentage of pcw, and auto width takes what margins,
        // borders and padding leave.
        if (this instanceof TableCellBox)
            cw = pcw - bp;
        else if (css.position == 126 || css.position == 6)
            cw = pcw;
        else if (css.width != AUTO) {
            cw = (css.percentage_flag & 0x100000) != 0 ? pcw * css.width / 100 : css.width;
            // Auto left margin centres when the right margin is also auto: pcw 500, width 300, bp
            // 20 gives ml 90; otherwise it pushes the box right.
            if (!noMargins && css.margin_left == AUTO && !(this instanceof PositionedBox))
                ml = Math.max(0, css.margin_right == AUTO ? (pcw - cw - bp) / 2
                              : pcw - cw - bp - mr);
        } else
            cw = pcw - ml - mr - bp;
        if (cw < 0)
            cw = 0;
        width = cw + bp;
        // Adds to the offset the parent set just before, so ox must be reset before each layout or
        // margins pile up.
        ox += ml;

        int yTop = m.y;
        // m.x and m.width describe this content box only while the children are laid out and are
        // restored afterwards; m.y ends at this box's bottom for the parent.
        int saveX = m.x, saveW = m.width;
        int cx = css.border_left_width + css.padding_left;
        int cy = css.border_top_width + css.padding_top;
        m.x = saveX + ml + cx;
        m.width = cw;
        int y = isPureBlock ? layoutBlocks(cx, cy, cw, pch, m, yTop)
            : layoutLines(cx, cy, cw, m, yTop);
        int h = y - cy;
        if (css.height != AUTO && !(this instanceof TableCellBox)) {
            int ch = css.height;
            // A percentage height needs a known parent height; with pch 0 or less it gives 0, and
            // a given height only ever enlarges the content.
            if ((css.percentage_flag & 8) != 0)
                ch = pch > 0 ? pch * css.height / 100 : 0;
            if (ch > h)
                h = ch;
        }
        height = cy + h + css.padding_bottom + css.border_bottom_width;
        m.x = saveX;
        m.width = saveW;
        m.y = yTop + height;
    }

    private int layoutBlocks(int cx, int cy, int cw, int pch, FloatManager m, int yTop) {
        // Vertical margins between siblings collapse to the larger one: a previous bottom margin
        // of 20 and a top margin of 30 leave a gap of 30; the first child's top margin is added in
        // full.
        int y = cy, prevMb = 0;
        for (CSSBox b = first; b != null; b = b.next) {
            if (b.getType() == BOX_FLOAT_PLACEHOLDER) {
                m.y = yTop + y;
                placeFloat((FloatBox)b, m, cw);
                continue;
            }
            if (b.css.position == 126 || b.css.position == 6)
                continue;
            int mt = margin(b.css, b.css.margin_top, 0x100, cw);
            y += Math.max(mt, prevMb) - prevMb;
            // Maps clear values 2, 3 and 15 to 1, 2 and 3 for m.clear, whose answer is in manager
            // coordinates and so has yTop taken off.
            int c = b.css.clear, clear = c == 2 ? 1 : c == 3 ? 2 : c == 15 ? 3 : 0;
            if (clear != 0) {
                m.y = yTop + y;
                y = Math.max(y, m.clear(clear) - yTop);
            }
            b.ox = cx;
            b.oy = y;
            // The cursor must be at the child's top before it is laid out so that floats and
            // clearing inside it see the right line.
            m.y = yTop + y;
            b.layout(cw, pch, m);
            // The last child's bottom margin is part of the returned y.
            prevMb = margin(b.css, b.css.margin_bottom, 0x20, cw);
            y += b.height + prevMb;
        }
        return y;
    }

    /** Lays out the floating block of f and places it in the context of m at its cursor. */
    private void placeFloat(FloatBox f, FloatManager m, int cw) {
        BlockBox b = (BlockBox)f.getBlock();
        CSSAttribs c = b.css;
        int ml = margin(c, c.margin_left, 0x40, cw), mr = margin(c, c.margin_right, 0x80, cw);
        int bw;
        // Auto width shrinks to fit: minWidth 80, maxWidth 200 and 150 available give 150.
        if (c.width != AUTO)
            bw = ((c.percentage_flag & 0x100000) != 0 ? cw * c.width / 100 : c.width)
                + c.border_left_width + c.border_right_width + c.padding_left + c.padding_right;
        else
            bw = Math.min(Math.max(b.minWidth, cw - ml - mr), b.maxWidth);
        // Laid out at origin as its own root first, so its size is known before m.place reserves
        // its margin box; fx and fy are only then known for its final offset.
        b.ox = b.oy = 0;
        b.layoutRoot(bw, -1);
        int mt = margin(c, c.margin_top, 0x100, cw);
        m.place(f, ml + b.width + mr, mt + b.height + margin(c, c.margin_bottom, 0x20, cw));
        b.ox = f.fx + ml;
        b.oy = f.fy + mt;
    }

    private int layoutLines(int cx, int cy, int cw, FloatManager m, int yTop) {
        calcBreaks();
        int[] br = new int[numBreaks];
        getBreaks(br, 0);
        m.y = yTop + cy;
        // Every float of the run is placed at the content top before any line is cut.
        for (FloatBox f = nextFloat(this, null); f != null; f = nextFloat(this, f))
            placeFloat(f, m, cw);
        int total = totalWidth;
        int n = 0, pos = 0, bi = 0, y = cy;
        lines = new int[12];
        lineX = new int[4];
        lineY = new int[4];
        lineBoxes = new LineBox[4];
        while (pos < total) {
            m.y = yTop + y;
            int ax = m.getAvailableX();
            // The room left by floats, capped so a line never runs past cw.
            int aw = Math.min(m.getAvailableWidth(), cw - ax);
            while (bi < br.length && Math.abs(br[bi]) <= pos)
                bi++;
            int end = -1, j = bi;
            boolean forced = false;
            // Takes the farthest break that fits, stopping at a forced one: pos 0, room 100,
            // breaks 40, 90 and 150 give end 90; if the whole rest fits it ends the line instead.
            for (; j < br.length; j++) {
                int a = Math.abs(br[j]);
                if (a - pos > aw)
                    break;
                end = a;
                if (br[j] < 0) {
                    forced = true;
                    break;
                }
            }
            if (!forced && total - pos <= aw)
                end = total;
            // Nothing fits: if floats narrow the line and their bottom lies lower, the line moves
            // down and is tried again; otherwise the line overflows up to the next break or the
            // end.
            if (end <= pos) {
                int b = m.below();
                if (aw < cw && b > m.y) {
                    y = b - yTop;
                    continue;
                }
                end = j < br.length ? Math.abs(br[j]) : total;
            }
            LineBox lb = new LineBox();
            getChunkDescentAscent(pos, end - pos, lb, n > 0);
            lb.doneLine();
            int lh = unwrapLineHeight(lb.getLineParameters());
            int free = aw - (end - pos);
            int align = 0;
            // text_align 4 puts half the free space left of the line, 3 all of it.
            if (free > 0 && css.text_align == 4)
                align = free / 2;
            else if (free > 0 && css.text_align == 3)
                align = free;
            // Full arrays double; lines holds three ints per line, the other arrays one.
            if (3 * n + 3 > lines.length) {
                lines = grow(lines, 6 * n + 6);
                lineX = grow(lineX, 2 * n + 2);
                lineY = grow(lineY, 2 * n + 2);
                LineBox[] t = new LineBox[2 * n + 2];
                System.arraycopy(lineBoxes, 0, t, 0, n);
                lineBoxes = t;
            }
            lines[3 * n] = pos;
            lines[3 * n + 1] = end - pos;
            lines[3 * n + 2] = lh;
            lineX[n] = cx + ax + align;
            lineY[n] = y;
            lineBoxes[n] = lb;
            n++;
            y += lh;
            pos = end;
        }
        sizeLines = 3 * n;
        return y;
    }

    private static int[] grow(int[] a, int n) {
        int[] t = new int[n];
        System.arraycopy(a, 0, t, 0, a.length);
        return t;
    }

    /** Moves the content down by dy (vertical alignment in table cells). */
    void shiftContent(int dy) {
        if (isPureBlock) {
            for (CSSBox b = first; b != null; b = b.next)
                b.oy += dy;
        } else {
            for (int i = 0; i < sizeLines / 3; i++)
                lineY[i] += dy;
        }
    }

    void paint(Graphics g) {
        Rectangle r = g.getClipBounds();
        // Background, borders and marker only when bit 1 of css.misc is set; a side is drawn when
        // wider than 0 and its style is not 8.
        if ((css.misc & 1) != 0) {
            paintBackground(g, r, 0, 0, width, height, 0);
            paintBorders(g, r, 0, 0, width, height,
                         css.border_top_width > 0 && css.border_top_style != 8,
                         css.border_bottom_width > 0 && css.border_bottom_style != 8,
                         css.border_left_width > 0 && css.border_left_style != 8,
                         css.border_right_width > 0 && css.border_right_style != 8);
            if (css.display == 42 && css.listStyleType != 8)
                paintMarker(g);
        }
        OutlinePainter op = cssLayout.outlinePainter;
        if (isPureBlock) {
            for (CSSBox b = first; b != null; b = b.next) {
                // Only children with position 124 are drawn here, and only those meeting the clip.
                if (b.getType() == BOX_FLOAT_PLACEHOLDER || b.css.position != 124)
                    continue;
                if (r == null || (b.oy < r.y + r.height && b.oy + b.height > r.y))
                    op.drawBox(g, b, b.ox, b.oy);
            }
        } else {
            for (int i = 0; i < sizeLines / 3; i++) {
                int y = lineY[i], lh = lines[3 * i + 2];
                // Lines are skipped outside the clip, with 50 pixels of slack above it; a line of
                // height 0 still counts 1.
                if (r != null && (y >= r.y + r.height || y + Math.max(lh, 1) <= r.y - 50))
                    continue;
                // Translating by lineX less the line's run start maps run offsets onto the line;
                // the reverse translation must follow each line.
                int dx = lineX[i] - lines[3 * i];
                op.translate(g, dx, y);
                paintChildren(g, lines[3 * i], lines[3 * i + 1], lineBoxes[i]);
                op.translate(g, -dx, -y);
            }
        }
        // Floats are drawn after the content, negative z-indexes first.
        if (floats != null) {
            floats.paintNegativeZ_Indices(g);
            floats.paintPositiveZ_Indices(g);
        }
    }

    /** The list item marker left of the first line: a disc, circle or square, or a number. */
    private void paintMarker(Graphics g) {
        int fs = css.font_size, t = css.listStyleType;
        int x = css.border_left_width + css.padding_left;
        int y = css.border_top_width + css.padding_top
            + (!isPureBlock && sizeLines > 0 ? lineBoxes[0].getNormalizedBaseline() : fs);
        g.setColor(css.color);
        if (t >= 32 && t <= 36) {
            // Counts siblings with display 42 up to and including this one; types 35 and 36 turn
            // the count into letters that wrap after 26, so 28 gives 'b' or 'B'.
            int n = 0;
            for (CSSBox b = parentBox == null ? this : parentBox.getFirstChild(); b != null;
                 b = b == this ? null : b.next)
                if (b.css != null && b.css.display == 42)
                    n++;
            String s = (t == 35 || t == 36 ? String.valueOf((char)((t == 35 ? 'a' : 'A')
                + (n - 1) % 26)) : String.valueOf(n)) + ".";
            g.setFont(css.getFont());
            g.drawString(s, x - g.getFontMetrics().stringWidth(s) - fs / 3, y);
            return;
        }
        // Bullets are at least 4 pixels and sit left of the content at the first line's baseline,
        // or at font size down without lines.
        int d = Math.max(4, fs / 3);
        int mx = x - fs / 2 - d, my = y - fs / 3 - d / 2;
        if (t == 30)
            g.drawOval(mx, my, d, d);
        else if (t == 31)
            g.fillRect(mx, my, d, d);
        else
            g.fillOval(mx, my, d, d);
    }

    CSSBox getBoxAt(int x, int y, Point rv) {
        // Floats are checked first as they are painted on top; a line hit passes x in run
        // coordinates by adding the line start.
        if (floats != null) {
            CSSBox b = floats.getBoxAt(x, y, rv);
            if (b != null)
                return b;
        }
        if (isPureBlock) {
            for (CSSBox b = first; b != null; b = b.next) {
                if (b.getType() == BOX_FLOAT_PLACEHOLDER || b.css.position != 124)
                    continue;
                if (x >= b.ox && y >= b.oy && x < b.ox + b.width && y < b.oy + b.height)
                    return b.getBoxAt(x - b.ox, y - b.oy, rv);
            }
        } else {
            for (int i = 0; i < sizeLines / 3; i++) {
                int ly = lineY[i];
                if (y >= ly && y < ly + lines[3 * i + 2] && x >= lineX[i]
                        && x < lineX[i] + lines[3 * i + 1])
                    return super.getBoxAt(x - lineX[i] + lines[3 * i], y - ly, rv);
            }
        }
        // No child hit: this box answers, with the point unchanged in rv.
        rv.x = x;
        rv.y = y;
        return this;
    }

    void findAbsolutePosition(Point p) {
        p.x += ox;
        p.y += oy;
        // A positioned box adds its own offset and stops there.
        if (!positioned() && parentBox != null)
            parentBox.findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    /**
     * Puts in r the union of the line fragments that show [runX, runX+runW) of the run,
     * relative to the parent of this block; r.width is 0 when no line shows it.
     */
    void recordBoundingBoxForInline(Rectangle r, int runX, int runW) {
        r.setBounds(0, 0, 0, 0);
        Rectangle f = new Rectangle();
        for (int i = 0; i < sizeLines / 3; i++) {
            int s = lines[3 * i], w = lines[3 * i + 1];
            // Example: a line starting at 100, 80 wide, and a span at 150, 60 wide, overlap from
            // 150 to 180, a fragment 30 wide at lineX plus 50.
            int a = Math.max(s, runX), b = Math.min(s + w, runX + runW);
            if (b <= a)
                continue;
            f.setBounds(ox + lineX[i] + a - s, oy + lineY[i], b - a, lines[3 * i + 2]);
            if (r.width == 0)
                r.setBounds(f);
            else
                r.add(f);
        }
    }

    void dispose() {
        // Drops the line boxes and floats; the box needs a new layout before it is painted again.
        lineBoxes = null;
        floats = null;
        super.dispose();
    }
}
