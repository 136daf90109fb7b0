package ice.pilots.html4;

/**
 * The root of the tree of positioned boxes, ordered by z-index. After layout,
 * <code>maxWidth</code> and <code>maxHeight</code> hold the extent of the absolute boxes.
 */
class BoxList extends PositionedBox {
    int maxHeight;

    BoxList(CSSLayout cssLayout) {
        super(true, null, null);
        this.cssLayout = cssLayout;
        // As the root, this box serves as its own list.
        list = this;
    }
}
