/*
 * A column or column group in a table; its span counts the columns it covers.
 */
package ice.pilots.html4;

/**
 * A COL or COLGROUP: <code>span</code> columns, or the COLs it holds.
 */
class TableColBox extends CSSBox {
    int span = 1;
    CSSBox firstCol;
    private CSSBox lastCol;

    TableColBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
        super(e, css, cssLayout);
        if (e != null)
            span = Math.max(1, e.getAttributeAsInt("span"));
    }

    /**
     * Children that are not columns are dropped.
     */
    CSSBox addChild(CSSBox b) {
        if (b instanceof TableColBox) {
            // The first COL resets the group's span, so its COLs replace its span attribute:
            // span="3" holding COLs of spans 2 and 1 ends at 3.
            if (firstCol == null) {
                firstCol = b;
                span = 0;
            } else
                lastCol.next = b;
            lastCol = b;
            b.next = null;
            span += ((TableColBox)b).span;
            b.setParentBox(this);
        }
        return this;
    }

    DNode getDomNode() {
        return element;
    }
}
