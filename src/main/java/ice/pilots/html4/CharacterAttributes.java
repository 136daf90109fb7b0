package ice.pilots.html4;

import java.awt.Color;

/**
 * The style of a character, as the accessibility API hands it out: a copy of the computed
 * style values of its text (see CSSAttribs for the encodings).
 */
public class CharacterAttributes {
    public Color background_color, color, outline_color;
    public Object background_image;
    public Color border_bottom_color, border_left_color, border_right_color, border_top_color;
    public int border_bottom_style, border_left_style, border_right_style, border_top_style;
    public int border_bottom_width, border_left_width, border_right_width, border_top_width;
    public int font_family, font_size, font_style;
    public int margin_bottom, margin_left, margin_right, margin_top;
    public int padding_bottom, padding_left, padding_right, padding_top;
    public int text_align, text_decoration, text_indent, vertical_align_type;
    public int display, height, line_height, listStyleType;
}
