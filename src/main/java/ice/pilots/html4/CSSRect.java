package ice.pilots.html4;

/**
 * The clip rectangle of a positioned box, relative to the box.
 */
class CSSRect {
    int left, top, right, bottom;
}
