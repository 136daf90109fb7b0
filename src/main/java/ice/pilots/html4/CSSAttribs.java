package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The computed style of one box, read field by field by the boxes. Lengths are in pixels, zoom
 * applied; AUTO (-123456) marks auto lengths. A length kept as a percentage has its bit in
 * percentage_flag: 1 background-position-x, 2 background-position-y, 4 bottom, 8 height, 0x10 left,
 * 0x20 margin-bottom, 0x40 margin-left, 0x80 margin-right, 0x100 margin-top, 0x2000 padding-bottom,
 * 0x4000 padding-left, 0x8000 padding-right, 0x10000 padding-top, 0x20000 right, 0x40000
 * text-indent, 0x80000 top, 0x100000 width, 0x200000 line-height.
 * Keyword values are the ids of {@link CSSParser#keyword}: none 8, display 40 (inline) to 55
 * (table-caption), position 124 static, 125 relative, 126 absolute, 6 fixed, vertical-align 140
 * baseline to 145 text-bottom, 16 top, 17 bottom, border styles 148 dotted to 155 outset, text-align
 * 2 left, 3 right, 4 center, 5 justify.
 */
class CSSAttribs {
    /**
     * A sentinel no real length takes; test a length against AUTO before doing arithmetic with it.
     */
    static final int AUTO = -123456;
    /** A colour that is never painted (transparent borders); compared by identity. */
    static final Color COLOR_TRANSPARENT = new Color(0, 0, 0);

    StormData sdata;

    /** Bits: 1 visible, 2 focused, 4 no wrapping, 0x20 visibility not set on the element itself. */
    int misc = 0x21;
    int percentage_flag;
    int display = 40, position = 124;
    int left = AUTO, right = AUTO, top = AUTO, bottom = AUTO, width = AUTO, height = AUTO;
    int margin_top, margin_right, margin_bottom, margin_left;
    int padding_top, padding_right, padding_bottom, padding_left;
    int border_top_width, border_right_width, border_bottom_width, border_left_width;
    int border_top_style = 8, border_right_style = 8, border_bottom_style = 8,
        border_left_style = 8;
    Color border_top_color, border_right_color, border_bottom_color, border_left_color;
    Color color, background_color, outline_color;
    int outline_width, outline_style = 8;
    /** A URL String, replaced by the loaded java.awt.Image (or null) when the box loads it. */
    Object background_image;
    /** Bits: 1 no repeat-x, 2 no repeat-y, 4 fixed, 8 pre-tiled, position keywords 0x10 right,
     *  0x20 center, 0x40 top, 0x80 bottom, 0x100 left, 0x200 / 0x400 explicit x / y. */
    int background_params;
    int background_position_x, background_position_y;
    int z_index;
    CSSRect clip;
    /** Index in the FontCache's family table; font_style holds java.awt.Font bits. */
    int font_family, font_style, font_size;
    /** 0 normal; a percentage of the font height with bit 0x200000. */
    int line_height;
    int text_indent, text_align = 2;
    /** Bits: 1 underline, 2 line-through, 4 overline. */
    int text_decoration;
    int vertical_align_type = 140;
    /** 1 right to left. */
    int directionFlag;
    /** A java.awt.Cursor type, -1 auto. */
    int cursor = -1;
    int border_spacing_x, border_spacing_y;
    int float_type = 8, clear = 8, overflow = 9, listStyleType = 29;
    /** 0 auto, 1 always (also left and right), 2 avoid. */
    int page_break_before, page_break_after;

    CSSAttribs(StormData sdata, CSSAttribs parent) {
        this.sdata = sdata;
        if (parent == null) {
            FontCache fc = sdata.fontCache;
            font_size = fc.getFontSizeAbs(3, 256);
            font_family = fc.getDefaultFontFamily();
            color = Color.black;
            return;
        }
        // Inherits only the visible, focused and no-wrap bits (mask 7); 0x20 marks visibility as
        // inherited until the element sets its own.
        misc = parent.misc & 7 | 0x20;
        color = parent.color;
        font_family = parent.font_family;
        font_style = parent.font_style;
        font_size = parent.font_size;
        line_height = parent.line_height;
        // Of the percentage bits, only line-height's is inherited, together with line_height;
        // every other length starts fresh.
        percentage_flag = parent.percentage_flag & 0x200000;
        text_indent = parent.text_indent;
        text_align = parent.text_align;
        text_decoration = parent.text_decoration;
        directionFlag = parent.directionFlag;
        cursor = parent.cursor;
        border_spacing_x = parent.border_spacing_x;
        border_spacing_y = parent.border_spacing_y;
        listStyleType = parent.listStyleType;
    }

    Font getFont() {
        return getFontMetrics().getFont();
    }

    FontMetrics getFontMetrics() {
        return sdata.fontCache.getFontMetrics(font_family, font_style, font_size);
    }

    /** Widths of the chars 0 to 255 in the current font. */
    int[] getFontCharWidths() {
        return getFontMetrics().getWidths();
    }

    /** A font that shows text[start..limit); font_family becomes its family. */
    Font getTestedFont(char[] text, int start, int limit) {
        return sdata.fontCache.getTestedFont(text, start, limit, this);
    }

    /** Moves the background of c to this style. */
    void stealBackgroundFrom(CSSAttribs c) {
        background_color = c.background_color;
        background_image = c.background_image;
        background_params = c.background_params;
        background_position_x = c.background_position_x;
        background_position_y = c.background_position_y;
        // Only the two background-position bits (1 and 2) come from c; e.g. this 0x108 and c 0x3
        // give 0x10B.
        percentage_flag = percentage_flag & ~3 | c.percentage_flag & 3;
        // Clearing c leaves the background on this style alone; c keeps its position values and
        // percentage bits.
        c.background_color = null;
        c.background_image = null;
        c.background_params = 0;
    }

    /** The page break before (which 0) or after (1) the box: 0 auto, 1 always, 2 avoid. */
    int getPageBreak(int which) {
        // Any value of which other than 0 reads page_break_after.
        return which == 0 ? page_break_before : page_break_after;
    }
}
