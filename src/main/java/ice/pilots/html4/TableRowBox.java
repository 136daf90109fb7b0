/*
 * Keeps a row's cells in a list linked through next and, as each cell is appended, claims the
 * first free column slot in the parent row group's usedCols, storing that column in the cell's
 * col. A run of non-cell children is wrapped in an anonymous cell. The width passes fill the
 * table's column arrays: calcMinMaxWidthsSpanned only widens what is already there. layout places
 * each cell at the table's column coordinates, adjustHeight grows them afterwards, and painting,
 * hit tests, counting and lookups go through the cells in list order.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A table row: its cells, each in the first free column slot of its row group.
 */
class TableRowBox extends CSSBox {
    /**
     * Head of the cell list; lastCell is its tail, so an append does not walk the list.
     */
    CSSBox firstCell;
    private CSSBox lastCell;
    /**
     * The open anonymous cell that takes consecutive non-cell children; a real cell clears it, so
     * a later run gets a new one.
     */
    private TableCellBox anonCell;
    /** number of cells */
    int numCols;
    /** the largest rowspan of the cells */
    int numCellRows = 1;

    TableRowBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
        super(e, css, cssLayout);
    }

    /**
     * Nearest TableBox ancestor, or null when there is none; the width and layout methods use the
     * result without a null check.
     */
    private TableBox table() {
        CSSBox b = parentBox;
        while (b != null && !(b instanceof TableBox))
            b = b.parentBox;
        return (TableBox)b;
    }

    CSSBox getFirstChild() {
        return firstCell;
    }

    DNode getDomNode() {
        return element;
    }

    /**
     * Always returns this. The anonymous cell goes in through this same method, which takes the
     * cell path and clears anonCell, so anonCell is set only after that call.
     */
    CSSBox addChild(CSSBox b) {
        if (!(b instanceof TableCellBox)) {
            if (b instanceof TextBox && ((TextBox)b).isEmpty())
                return this;
            if (anonCell == null) {
                CSSAttribs a = new CSSAttribs(cssLayout.sdata, css);
                a.display = 54;
                TableCellBox c = new TableCellBox(null, a, cssLayout, (byte)0);
                addChild(c);
                anonCell = c;
            }
            anonCell.addChild(b);
            return this;
        }
        anonCell = null;
        TableCellBox c = (TableCellBox)b;
        if (firstCell == null)
            firstCell = c;
        else
            lastCell.next = c;
        lastCell = c;
        c.next = null;
        c.setParentBox(this);
        numCols++;
        if (c.rowspan > numCellRows)
            numCellRows = c.rowspan;
        // The row must already be under a row group when cells arrive, since that group's column
        // bookkeeping is used here.
        TableRowGroupBox g = (TableRowGroupBox)parentBox;
        int col = 0;
        // A slot whose value is above 0 is taken. For example, usedCols {2,0,1} with numUsedCols 3
        // gives col 1.
        while (col < g.numUsedCols && g.usedCols[col] > 0)
            col++;
        // Grows with 4 spare slots: col 3 and colspan 2 against a length of 4 makes a new length
        // of 9.
        if (col + c.colspan > g.usedCols.length) {
            int[] t = new int[col + c.colspan + 4];
            System.arraycopy(g.usedCols, 0, t, 0, g.usedCols.length);
            g.usedCols = t;
        }
        for (int i = col; i < col + c.colspan; i++)
            g.usedCols[i] = c.rowspan;
        c.col = col;
        g.numUsedCols = Math.max(g.numUsedCols, col + c.colspan);
        g.realNumCols = Math.max(g.realNumCols, numCols);
        return this;
    }

    /** Column widths from the cells that span one column, and from COL widths. */
    void calcMinMaxWidthsUnspanned() {
        TableBox t = table();
        for (CSSBox b = firstCell; b != null; b = b.next) {
            TableCellBox c = (TableCellBox)b;
            // Cells spanning several columns, or placed beyond the table's columns, are skipped
            // here.
            if (c.colspan != 1 || c.col >= t.numCols)
                continue;
            c.calcMinMaxWidths();
            int i = c.col;
            int min = c.minWidth, max = c.maxWidth;
            TableColBox cb = t.getCellColBox(i);
            if (cb != null && cb.css != null && cb.css.width > 0
                    && (cb.css.percentage_flag & 0x100000) == 0) {
                // A COL width without the flag bit fixes the column: a cell with min 40 and max
                // 120 under a COL of width 80 gives min and max 80.
                t.colPreset[i] = true;
                max = min = Math.max(min, cb.css.width);
            }
            t.colMinWidth[i] = Math.max(t.colMinWidth[i], min);
            t.colMaxWidth[i] = Math.max(t.colMaxWidth[i], max);
            // A cell width with the flag bit set is kept as the largest such value for the column.
            if (c.css.width != BlockBox.AUTO && (c.css.percentage_flag & 0x100000) != 0)
                t.colPercent[i] = Math.max(t.colPercent[i], c.css.width);
        }
    }

    /** Widens the columns under spanning cells that need more room. */
    void calcMinMaxWidthsSpanned() {
        TableBox t = table();
        int sp = t.css.border_spacing_x;
        for (CSSBox b = firstCell; b != null; b = b.next) {
            TableCellBox c = (TableCellBox)b;
            if (c.colspan == 1 || c.col >= t.numCols)
                continue;
            c.calcMinMaxWidths();
            int s = c.col, e = Math.min(c.col + c.colspan, t.numCols);
            // The spacing between the spanned columns counts toward the cell, so colspan 3 with
            // spacing 2 needs 4 less from the columns.
            spread(t.colMinWidth, s, e, c.minWidth - (e - s - 1) * sp);
            spread(t.colMaxWidth, s, e, c.maxWidth - (e - s - 1) * sp);
        }
    }

    /**
     * Adds any shortfall of need over the current sum, giving each column an equal share of what
     * is left; the last column takes the rounding rest. For w {10,10,10} and need 40 the steps add
     * 3, 3 and 4, giving {13,13,14}. Nothing changes when need is at most the sum.
     */
    private static void spread(int[] w, int s, int e, int need) {
        int have = 0;
        for (int i = s; i < e; i++)
            have += w[i];
        for (int i = s; need > have && i < e; i++) {
            int d = (need - have) / (e - i);
            w[i] += d;
            have += d;
            if (i == e - 1)
                w[i] += need - have;
        }
    }

    /** Lays out the cells in the column widths of the table; the group sets the heights. */
    void layout(int reqHeight) {
        TableBox t = table();
        int right = 0;
        for (CSSBox b = firstCell; b != null; b = b.next) {
            TableCellBox c = (TableCellBox)b;
            // A col past the table is drawn in the last column. With no columns s is -1 and the
            // cell is skipped.
            int s = Math.min(c.col, t.numCols - 1), e = Math.min(c.col + c.colspan, t.numCols);
            if (s < 0)
                continue;
            c.ox = t.colCoord[s];
            c.oy = 0;
            // The width offered runs from the cell's first column to the right edge of its last
            // covered column.
            c.layout(t.colCoord[e - 1] + t.colWidth[e - 1] - c.ox, -1);
            right = Math.max(right, c.ox + c.width);
        }
        width = right;
    }

    void adjustHeight(int extra) {
        for (CSSBox b = firstCell; b != null; b = b.next) {
            b.height += extra;
            ((TableCellBox)b).adjust(extra);
        }
    }

    /** Mirrors the column of each cell, for right-to-left tables of max columns. */
    void reverseCells(int max) {
        for (CSSBox b = firstCell; b != null; b = b.next) {
            TableCellBox c = (TableCellBox)b;
            // With max 5, col 1 and colspan 2 the cell moves to col 2; the result never goes below
            // 0.
            c.col = Math.max(0, max - c.col - c.colspan);
        }
    }

    void paint(Graphics g) {
        Rectangle r = g.getClipBounds();
        if ((css.misc & 1) != 0 && firstCell != null && r != null)
            paintBackground(g, r, firstCell.ox, 0, width - firstCell.ox, height, 0);
        OutlinePainter op = cssLayout.outlinePainter;
        for (CSSBox b = firstCell; b != null; b = b.next)
            op.drawBox(g, b, b.ox, b.oy);
    }

    /**
     * Delegates to the first cell holding the point, in that cell's coordinates; else rv gets the
     * row coordinates and the row is the hit.
     */
    CSSBox getBoxAt(int x, int y, Point rv) {
        for (CSSBox b = firstCell; b != null; b = b.next)
            if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height)
                return b.getBoxAt(x - b.ox, y - b.oy, rv);
        rv.x = x;
        rv.y = y;
        return this;
    }

    void findAbsolutePosition(Point p) {
        // Only the row's vertical offset is added.
        p.y += oy;
        if (parentBox != null)
            parentBox.findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    void propagateVisibility(short v, boolean self) {
        // With self true, the cells are updated only when setVisibility returns true; with self
        // false, they always are.
        if (!self || setVisibility(v))
            for (CSSBox b = firstCell; b != null; b = b.next)
                b.propagateVisibility(v, true);
    }

    int getCount(int aType, Point p) {
        int n = 0;
        for (CSSBox b = firstCell; b != null; b = b.next)
            n += b.getCount(aType, p);
        return n;
    }

    CSSBox findChildByIndex_r(int aType, int aIndex, Point p) {
        for (CSSBox b = firstCell; b != null; b = b.next) {
            CSSBox r = b.findChildByIndex_r(aType, aIndex, p);
            if (r != null)
                return r;
        }
        return null;
    }

    void dispose() {
        for (CSSBox b = firstCell, n; b != null; b = n) {
            // next is read before dispose runs on the cell.
            n = b.next;
            b.dispose();
        }
        firstCell = lastCell = anonCell = null;
        super.dispose();
        element = null;
    }
}
