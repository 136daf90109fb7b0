package ice.pilots.html4;

/**
 * Vertical placement of one chunk in a line, filled by LineBox.
 */
class LineMetricValue {
    int boxId, verticalAlign;
    /**
     * The chunk's content and inline edges used for its vertical placement.
     */
    int topOfContent, topOfInline, bottomOfInline, bottomOfContent;
}
