package ice.pilots.html4;

/**
 * A table cell or caption. The row places it in table coordinates at the column
 * <code>col</code> and gives it the width of its columns.
 */
class TableCellBox extends BlockBox {
    int rowspan = 1, colspan = 1, col;
    /** height of the content, and that height raised to the cell's height property */
    private int natural, contentHeight;

    TableCellBox(DElement e, CSSAttribs css, CSSLayout cssLayout, byte dynamic) {
        super(e, css, cssLayout, dynamic);
        if (e != null) {
            rowspan = Math.max(1, e.getAttributeAsInt("rowspan"));
            colspan = Math.max(1, e.getAttributeAsInt("colspan"));
        }
    }

    void calcMinMaxWidths() {
        super.calcMinMaxWidths();
        // A fixed width sets maxWidth rather than raising it: content 40 to 200 with w 100 gives
        // 100 to 100; content min 150 gives 150 to 150.
        if (css.width != AUTO && (css.percentage_flag & 0x100000) == 0) {
            int w = css.width + css.border_left_width + css.border_right_width
                + css.padding_left + css.padding_right;
            minWidth = Math.max(minWidth, w);
            maxWidth = Math.max(minWidth, w);
        }
    }

    /** Lays the cell out w pixels wide (border box). */
    void layout(int w, int h) {
        layoutRoot(w, h);
        natural = height;
        if (css.height != AUTO && (css.percentage_flag & 8) == 0)
            height = Math.max(height, css.height + css.padding_top + css.padding_bottom
                              + css.border_top_width + css.border_bottom_width);
        contentHeight = height;
    }

    /** Height of the rows this cell spans, with the spacing between them. */
    private int spannedHeight(int spacing) {
        // Starting at -spacing counts only the gaps between rows: rows 20 and 30 with spacing 2
        // give 52.
        int sum = -spacing;
        CSSBox r = parentBox;
        for (int i = 0; i < rowspan && r != null; i++, r = r.next)
            sum += r.height + spacing;
        return sum;
    }

    /** Makes the last row this cell spans tall enough for it. */
    void calcRowHeights(int spacing) {
        int sum = spannedHeight(spacing);
        CSSBox r = parentBox;
        // When rowspan runs past the last row, the last row present takes the extra height.
        for (int i = 1; i < rowspan && r.next != null; i++)
            r = r.next;
        // With content 60 over rows summing to 52, the last spanned row grows by 8.
        if (contentHeight > sum)
            r.height += contentHeight - sum;
    }

    /** Stretches the cell over its rows and aligns its content vertically. */
    void calcCellHeight(int spacing) {
        height = spannedHeight(spacing);
        // natural is the content height, so the extra is what stretching over the rows added.
        adjust(height - natural);
    }

    /** Places the content in extra height: middle (144) and bottom (17) move it down. */
    void adjust(int extra) {
        int va = css.vertical_align_type;
        if (extra > 0 && (va == 144 || va == 17))
            shiftContent(va == 144 ? extra / 2 : extra);
    }
}
