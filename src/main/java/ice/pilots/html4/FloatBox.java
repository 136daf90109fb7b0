package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stands in the flow where a floating block was found; the block itself is laid out by the
 * FloatManager and painted by the FloatPainter of its formatting context.
 */
class FloatBox extends CSSBox {
    private BlockBox block;
    boolean right;
    /** margin box in the coordinates of the context's root */
    int fx, fy, fw, fh;
    CSSBox root;
    FloatBox nextFloat;

    FloatBox(BlockBox block, CSSLayout cssLayout, boolean right) {
        super(cssLayout);
        this.block = block;
        this.right = right;
        // The placeholder shares the block's style, so the margins read below are the block's own.
        css = block.css;
        // The block's parent becomes this box, not the line where the float was found.
        block.setParentBox(this);
    }

    int getType() {
        return BOX_FLOAT_PLACEHOLDER;
    }

    CSSBox getBlock() {
        return block;
    }

    DNode getDomNode() {
        return block.getDomNode();
    }

    void findAbsolutePosition(Point p) {
        // Before the float is placed root is null and p is left unchanged.
        if (root != null)
            root.findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r) {
        block.findBoundingBox(r);
    }

    void calcMinMaxWidths() {
        block.calcMinMaxWidths();
        // The widths include the horizontal margins, because the manager places margin boxes.
        int m = BlockBox.margin(css, css.margin_left, 0x40, 0)
            + BlockBox.margin(css, css.margin_right, 0x80, 0);
        minWidth = block.minWidth + m;
        maxWidth = block.maxWidth + m;
    }

    void propagateVisibility(short v, boolean self) {
        block.propagateVisibility(v, self);
    }

    int getCount(int aType, Point p) {
        return block.getCount(aType, p);
    }

    CSSBox findChildByIndex_r(int aType, int aIndex, Point p) {
        return block.findChildByIndex_r(aType, aIndex, p);
    }

    void dispose() {
        block.dispose();
        nextFloat = null;
        super.dispose();
    }
}
