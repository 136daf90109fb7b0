package ice.pilots.html4;

/** The CSS clip rectangle, in pixels relative to the box's top left corner. */
class CSSRect {
    int left, top, right, bottom;
}
