/*
 * Sizes and lays out a table box for CSS rendering, with an optional caption, a linked list of row
 * groups and a linked list of column boxes. calcMinMaxWidths first sizes the per-column arrays,
 * fills them from the rows (cells without spans first, then spanned cells), and reconciles column
 * percentages and any preset table width. layout then needs those arrays to pick the table width
 * and margins, split the width among columns and set column coordinates. It then stacks the
 * caption and the row groups vertically. addChild routes each child by type and wraps loose
 * children in an anonymous row group.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableBox extends CSSBox {

    /**
     * Set by addChild for a BlockBox whose display is 55, and a later one replaces it; layout
     * places it above the row groups.
     */
    private BlockBox caption;
    /**
     * Head and tail of a singly linked list through next; addChild may insert a group ahead of the
     * trailing run of groups whose display is 50.
     */
    private CSSBox firstRowGroup;
    private CSSBox lastRowGroup;

    /**
     * Column boxes in document order; getCellColBox walks them by span to map a column index to a
     * box.
     */
    private CSSBox firstCol;
    private CSSBox lastCol;

    /**
     * Receives children that are not row groups, columns or captions; addChild clears it whenever
     * a real row group is added, so later loose children go into a new anonymous group placed
     * after that one.
     */
    private TableRowGroupBox anonRowGroup;

    /**
     * Per-column arrays of length numCols, reallocated by countCols only when the column count
     * changes, so calcMinMaxWidths must run before layout reads them.
     */
    int[] colMinWidth;
    int[] colMaxWidth;
    int[] colWidth;
    /**
     * Left edge of each column, relative to the table box, filled at the end of layout.
     */
    int[] colCoord ;

    /**
     * Columns flagged here keep their max width in layout and are left out of proportional
     * stretching.
     */
    boolean[] colPreset;

    /**
     * Per-column percentages, clamped in calcMinMaxWidths so their sum (percentTotal) never
     * exceeds 100.
     */
    int[] colPercent;
    int percentTotal = 0;
    int numCols = 0;
    /**
     * Largest realNumCols over the row groups; layout gives a sole real percentage column the
     * whole content width.
     */
    int realNumCols = 0;
    /**
     * Read by layout, where a 100% height only becomes a fixed height for a table whose parent is
     * body.
     */
    boolean childOfBody = false;

    TableBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
	super(e, css, cssLayout);
	if (e != null) {
	    DNode n = e.getParentDNode();
	    if (n != null) {
		// 13: parent is <body>
		if (n.getNameId() == 13) {
		    childOfBody = true;
		}
	    }
	}

    }

    /**
     * With self, setVisibility decides whether to go on to the children; without it, propagation
     * always happens; only row groups are visited.
     */
    void propagateVisibility(short b, boolean self) {
	boolean propagate = (self) ? setVisibility(b) : true;
	if (propagate) {
	    CSSBox bb = firstRowGroup;
	    while (bb != null) {
		bb.propagateVisibility(b, true);
		bb = bb.next;
	    }
	}
    }

    /**
     * Reads next before disposing each child, since the child may be unusable afterwards, then
     * drops every link to caption, groups and columns.
     */
    void dispose() {
	if (caption != null) {
	    caption.dispose();
	}
	caption = null;
	CSSBox b,bn;
	b = firstRowGroup;
	while (b != null) {
	    bn = b.next;
	    b.dispose();
	    b = bn;
	}
	lastRowGroup = null;
	firstRowGroup = null;
	anonRowGroup = null;
	b = firstCol;
	while (b != null) {
	    bn = b.next;
	    b.dispose();
	    b = bn;
	}
	lastCol = null;
	firstCol = null;
	super.dispose();
	element = null;
    }

    int getType() {
	return BOX_BLOCK;
    }

    CSSBox getFirstChild() {
	return firstRowGroup;
    }

    /**
     * Hits in the horizontal content area are tested against the caption first, then each row
     * group by its vertical range, with y made relative to the child's oy; anything else returns
     * the table with rv set to the given point.
     */
    CSSBox getBoxAt(int ex, int ey, Point rv) {
	int x1 = 
	    css.border_left_width + css.padding_left;
	int x2 =
	    css.border_right_width + css.padding_right;
	x2 = width - x2;
	if (ex >= x1 && ex < x2) {
	    if (caption != null) {
		CSSBox b = caption;
		if (ey >= b.oy && ey < b.oy + b.height) {
		    b = b.getBoxAt(ex, ey - b.oy, rv);
		    if (b != null) {
			return b;
		    }
		}
	    }
	    CSSBox b = firstRowGroup;
	    while (b != null) {
		if (ey >= b.oy && ey < b.oy + b.height) {
		    return b.getBoxAt(ex, ey - b.oy, rv);
		}
		b = b.next;
	    }
	}
	rv.x = ex;
	rv.y = ey;
	return this;
    }

    DNode getDomNode() {
	return element;
    }
    

    // returns true if number of columns changed
 
    private boolean countCols() {
	// Arrays keep their old contents when the count is unchanged, which is why calcMinMaxWidths
	// zeroes them afterwards.
	int num = 0;
	int realNum = 0;
	TableRowGroupBox group = (TableRowGroupBox)firstRowGroup;
	while (group != null) {
	    if (group.numUsedCols > num) {
		num = group.numUsedCols;
	    }
	    if (group.realNumCols > realNum) {
		realNum = group.realNumCols;
	    }
	    group = (TableRowGroupBox)group.next;
	}
	if (realNum != realNumCols) {
	    realNumCols = realNum;
	}
	if (num != numCols) {
	    numCols = num;
	    colMinWidth = new int[num];
	    colMaxWidth = new int[num];
	    colWidth = new int[num];
	    colCoord = new int[num];
	    colPreset = new boolean[num];
	    colPercent = new int[num];
	    return true;
	} else {
	    return false;
	}
    }



    CSSBox getFirstRowGroup() {
	return firstRowGroup;
    }


    /**
     * Must run before layout; all width results include border spacing, and at the end also
     * borders and padding.
     */
    void calcMinMaxWidths() {
	countCols();
	maxWidth = 0;
	minWidth = 0;
	if (caption != null) {
	    caption.calcMinMaxWidths();
	}
	// Zeroed because countCols may have kept the previous arrays.
	for (int i=0; i < numCols; i++) {
	    colMaxWidth[i] = colMinWidth[i] = colPercent[i] = 0;
	}
	// Unspanned cells go first so spanned cells can spread over column widths already known.
	CSSBox b = firstRowGroup;
	while (b != null) {
	    CSSBox row = ((TableRowGroupBox)b).firstRow;
	    while (row != null) {
		((TableRowBox)row).calcMinMaxWidthsUnspanned();
		row = row.next;
	    }
	    b = b.next;
	}
	b = firstRowGroup;
	while (b != null) {
	    CSSBox row = ((TableRowGroupBox)b).firstRow;
	    while (row != null) {
		((TableRowBox)row).calcMinMaxWidthsSpanned();
		row = row.next;
	    }
	    b = b.next;
	}
	boolean percentageOnly = true; 
	boolean emptyCells = false;
	percentTotal = 0;
	for (int i=0; i < numCols; i++) {
	    minWidth += colMinWidth[i];
	    maxWidth += colMaxWidth[i];
	    // A max width of 1 is counted as an empty column here.
	    if (colMaxWidth[i] == 1) {
		emptyCells = true;
	    }
	    if (colPercent[i] > 0) {
		// Example: percents 60 then 50 give 60 and 0, since the running total is already 60; a
		// lone first column at 120 becomes 100.
		if (colPercent[i] + percentTotal > 100) {
		    colPercent[i] = (percentTotal == 0) ? 100 : 0;
		}
		percentTotal += colPercent[i];
	    }
	    if (colPercent[i] == 0) {
	        percentageOnly = false;
	    }
	}
	// Example: three columns at 20% each scale to 33, 33, 33, summing to 99, and the first
	// percentage column takes the missing 1 to become 34.
	if (percentageOnly && percentTotal < 100 && numCols > 0) {

	    int newTotal = 0;

	    // scale percents up to 100, rounding remainder goes to
	    // the first percentage column
	    
	    for (int k=0; k < numCols; k++) {
	        if (colPercent[k] > 0) {
		    int percentShare = (colPercent[k] * 100) / percentTotal;
		    colPercent[k] = percentShare;
		    newTotal += colPercent[k];
		}
	    }
	    if (newTotal != 100) {
	        for (int k=0; k < numCols; k++) {
		    if (colPercent[k] > 0) {
			int toAdd = 100 - newTotal;
			colPercent[k] += toAdd;
		        newTotal += toAdd;
		        break;
		    }
	        }
	    }
	    percentTotal = newTotal;
	}
	// At this point if percentageOnly is true, then some of
	// maxWidths may be empty, therefore we must correct for this.
	
	if (percentageOnly && emptyCells) {
	    int tmpMax = maxWidth;
	    maxWidth = 0;
	    for (int k=0; k < numCols; k++) {
		if (colMaxWidth[k] > 1) {
		    // Widest table that lets each non-empty column reach its max at its percentage; a max
		    // of 50 at 25% asks for 200.
		    maxWidth = Math.max(
			100 * colMaxWidth[k] / colPercent[k], maxWidth);
		}
	    }
	}
	// One spacing gap before each column plus one after the last; 3 columns at spacing 2 add 8.
	int t = (numCols+1) * css.border_spacing_x;

	maxWidth += t;
	minWidth += t;

	int presetWidth = 0;

	// ignore percentage (pixels 'make sense' for maximum width)
	if (css.width != CSSAttribs.AUTO
	    && (css.percentage_flag & 0x100000) == 0) {
	    presetWidth = css.width;
	}
	// Alter columns' widths if table's width property has been
	// set. In case the preset width is > than maxWidth, we
	// increase maxWidth of all columns, so that columns become
	// identical. With the same argument, in case the preset
	// width is < than minWidth we also fix the column widths to
	// be minimal.
	if (presetWidth > minWidth) {
	    if (percentTotal > 0) {
		// Percentage columns get their share of the width without spacing when that reaches their
		// min; otherwise they are counted at their min.
		int actualPresetWidth = presetWidth - t;
		int[] newWidths = new int[numCols];
		int plainWidth = 0;
		int percentWidth = 0;
		int percentMinWidth = 0;
		int percentPlainWidth = 0;

		for (int k=0; k < numCols; k++) {
		    newWidths[k] = 0;
		    if (colPercent[k] > 0) {
			int actual = 
			    (actualPresetWidth * colPercent[k]) / 100;
			if (actual >= colMinWidth[k]) {
			    percentMinWidth += colMinWidth[k];
			    percentWidth += actual;
			    newWidths[k] = actual;
			} else {
			    percentPlainWidth += colMinWidth[k];
			}
		    } else {
			plainWidth += colMinWidth[k];
		    }
		}
		// Overshoot of the content width. Example with width 200: an 80% column of min 10 gets 160
		// and a plain column of min 50 stays 50, so test is 10.
		int test = percentWidth + percentPlainWidth + plainWidth
		    - actualPresetWidth;
		if (test > 0) {
		    int reserves = actualPresetWidth - 
			(percentMinWidth + plainWidth + percentPlainWidth);

		    // Reserves cover the overshoot, so one pixel at a time comes off each non-zero
		    // percentage column in turn; in the example the first column drops to 150.
		    if (reserves >= test) {
			int k = 0;
			while (test > 0) {
			    if ((colPercent[k] > 0) && (newWidths[k] > 0)) {
				newWidths[k]--;
				percentWidth--;
				test--;
			    }
			    if (++k >= numCols) {
				k = 0;
			    }
			}
		    }

		}
		// When shaving was not possible, every column is scaled from its min to fill the width,
		// unless the mins alone are already too wide.
		if (test > 0) {
		    int absoluteMinimum = 0;
		    for (int k=0; k < numCols; k++) {
			absoluteMinimum += colMinWidth[k];
		    }
		    if (absoluteMinimum > actualPresetWidth) {
			if (Debug.trace) {
			    Debug.trace("WARNING: potential bug, please report this");
			}
		    } else {
			for (int k=0; k < numCols; k++) {
			    newWidths[k] = 
				((colMinWidth[k] * actualPresetWidth) 
				 / absoluteMinimum);
			    colMaxWidth[k] = colMinWidth[k] = newWidths[k];
			}
		    }
		} else {
		    // Plain columns share what is left in proportion to their mins; in the example
		    // 200-150-0 leaves 50, all of it for the min-50 column.
		    int leftToShare = 
			actualPresetWidth - percentWidth - percentPlainWidth;
		    for (int k=0; k < numCols; k++) {
			if (colPercent[k] > 0) {
			    if (newWidths[k] == 0) {
				newWidths[k] = colMinWidth[k];
			    }
			} else {
			    if (plainWidth == 0) {
				newWidths[k] = colMinWidth[k];
			    } else {
				newWidths[k] = (leftToShare * colMinWidth[k]) / plainWidth;
			    }
			}
			colMaxWidth[k] = colMinWidth[k] = newWidths[k];
		    }
		}
	    } else {
		// table pre-set width is >= than maximum col width
		// sum, so let's see if we should stretch col widths to
		// fit it
		if (presetWidth >= maxWidth) {
		    // Scales each max by W/D while subtracting what each column consumed, so rounding is
		    // carried forward and the sum hits W exactly. Example: W=300 with maxes 50 and 100
		    // gives 100, then 200.
		    int W = presetWidth - t;
		    int D = maxWidth - t;
		    for (int k=0; k < numCols; k++) {
			int w = colMaxWidth[k];
			if (D > 0) {
			    colMaxWidth[k] = (w * W / D);
			    colMinWidth[k] = colMaxWidth[k];
			}
			W -= colMaxWidth[k];
			D -= w;
		    }
		} else {
		    // Each column moves from its min toward its max by the fraction W/D, again with
		    // running remainders to absorb rounding.
		    int W = presetWidth - minWidth;
		    int D = maxWidth - minWidth;
		    for (int k=0; k < numCols; k++) {
			int a1 = colMinWidth[k];    
			int a2 = colMaxWidth[k];
			if (D > 0) {
			    colMinWidth[k] += ((a2 - a1) * W) / D;
			    colMaxWidth[k] = colMinWidth[k];
			}
			D += -a2 + a1;
			W += -colMaxWidth[k] + a1;
		    }
		}
	    }
	    // The preset width becomes both bounds, so layout sees a fixed table width.
	    maxWidth = presetWidth;
	    minWidth = presetWidth;
	} else if (presetWidth != 0) {
	    // Preset width at or below the minimum pins every column to its min.
	    maxWidth = minWidth;
	    for (int i=0; i < numCols; i++) {
		colMaxWidth[i] = colMinWidth[i];
	    }
	}
	// Borders and padding are added last so the column math above works on spacing-inclusive
	// widths only.
	t = css.border_left_width + css.padding_left + 
	    css.border_right_width + css.padding_right;

	maxWidth += t;
	minWidth += t;
    }

    /**
     * Expects calcMinMaxWidths to have run, since it reads numCols and every column array;
     * advances the float manager by the final height.
     */
    void layout(int parentContentWidth,
		int parentContentHeight, FloatManager m) {

	if (parentContentWidth < minWidth) {
	    parentContentWidth = minWidth;
	}
	int reqHeight = parentContentHeight;
	int fixedHeight = -1;

	int leftX = css.border_left_width + css.padding_left;
	int rightX = css.border_right_width + css.padding_right;

	// A percentage height is taken from the parent height; only 100% on a child of body also
	// becomes a fixed height.
	if ((css.percentage_flag & 8) != 0) {
	    reqHeight = (parentContentHeight * css.height) / 100;
	    if (css.height == 100 && childOfBody) {
		fixedHeight = parentContentHeight;
	    }
	} else if (css.height > 0) {
	    reqHeight = css.height;
	    fixedHeight = css.height;
	}
	int m1 = 0;
	int m2 = 0;

	// Auto width fills the space between explicit margins, clamped to min and max, and is centered
	// only when both margins are auto.
	if (css.width == CSSAttribs.AUTO) {
	    if (css.margin_left != CSSAttribs.AUTO) {
		m1 = css.margin_left;
	    }
	    if (css.margin_right != CSSAttribs.AUTO) {
		m2 = css.margin_right;
	    }
	    width = parentContentWidth - m1 - m2;

	    if (width < minWidth) {
		width = minWidth;
	    }
	    if (width > maxWidth) {
		width = maxWidth;
	    }
	    if (css.margin_left == CSSAttribs.AUTO && css.margin_right == CSSAttribs.AUTO) {
		m1 = m2 = (parentContentWidth - width) / 2;
	    }
	} else if ((css.percentage_flag & 0x100000) != 0) {
	    width = leftX + rightX + (css.width * 
		(parentContentWidth - leftX - rightX) / 100);
	    if (width < minWidth) {
		width = minWidth;
	    }

	    if (css.margin_left != CSSAttribs.AUTO
		&& css.margin_right != CSSAttribs.AUTO) {
		m1 = css.margin_left;
		m2 = css.margin_right;
	    } else {
		m1 = m2 = (parentContentWidth - width) / 2;
	    }
	} else {
	    width = css.width + leftX + rightX;
	    if (width < minWidth) {
		width = minWidth;
	    }
	    if (css.margin_left != CSSAttribs.AUTO
		&& css.margin_right != CSSAttribs.AUTO) {
		m1 = css.margin_left;
		m2 = css.margin_right;
	    } else {
		m1 = m2 = (parentContentWidth - width) / 2;
	    }
	}
	ox += m1;

	int topY = css.border_top_width + css.padding_top;
	int bottomY = css.border_bottom_width + css.padding_bottom;

	reqHeight -= topY + bottomY;

	// Floats shift the table right and can shrink it to the free width, but never below minWidth.
	int ax = m.getAvailableX(); 
	int aw = m.getAvailableWidth();

	if (ax > 0) {
	    ox += ax;
	}

	if (m.hasActiveFloaters()) {
	    if (aw > 0 && aw < width) {
		width = aw;
		if (width < minWidth) {
		    width = minWidth;
		}
	    }
	}
	int prefWidth = width;
	int i, t;

	// Borders, padding and all spacing gaps, the same parts that minWidth and maxWidth include.
	t = leftX + rightX +
	    (css.border_spacing_x * (numCols + 1));

	if (prefWidth >= maxWidth && percentTotal == 0) {
	    // no stretching if table width is 0 (ie css.width == 0)
	    if (css.width == 0 || prefWidth == maxWidth) {
		for (i=0; i < numCols; i++) {
		    colWidth[i] = colMaxWidth[i];
		}
	    } else {
		// Free width and max sum without the fixed parts; preset columns are taken out first so
		// only the others absorb the stretch.
		int W = prefWidth - t;
		int D = maxWidth - t;
		for (i=0; i < numCols; i++) {
		    if (D <= 0 || colPreset[i]) {
			// col widths preset by <colgroup> and <col> are
			// not scaled; this will rather 'shift' the
			// computation to the following .....
			colWidth[i] = colMaxWidth[i]; 
			W -= colWidth[i];
			D -= colWidth[i];
		    }
		}

		for (i=0; i < numCols; i++) {
		    if (D > 0 && (! colPreset[i])) {
			colWidth[i] = colMaxWidth[i] * W / D;
			W -= colWidth[i];
			D -= colMaxWidth[i];
		    }
		}
	    }
	} else if (prefWidth <= minWidth) {
	    for (i=0; i < numCols; i++) {
		colWidth[i] = colMinWidth[i];
	    }
	} else {
	    if (percentTotal != 0) {

		// Table width needed if each percentage column takes its share (at least its min) and the
		// others their max.
		int tmpMaxWidth = t;
		
		for (i=0; i < numCols; i++) {
		    if (colPercent[i] > 0) {
			int a = (colPercent[i] * (prefWidth - t)) / 100;
			if (a < colMinWidth[i]) {
			    a = colMinWidth[i];
			}
			tmpMaxWidth += a;
		    } else {
			tmpMaxWidth += colMaxWidth[i];
		    }
		}
		// now tmpMaxWidth is 'real' maximum width.
		if (prefWidth >= tmpMaxWidth) {
		    // all sizes fit. 
		    int W = prefWidth - t;
		    int used = 0;
		    int need = 0;
		    for (i=0; i < numCols; i++) {
			if (colPercent[i] > 0) {
			    int a;
			    if (realNumCols == 1) {
				a = prefWidth - t;
				
			    } else {
				a = (colPercent[i] * (prefWidth - t)) / 100;
			    }
			    if (a < colMinWidth[i]) {
				a = colMinWidth[i];
			    }
			    colWidth[i] = a;
			    W -= colWidth[i];
			} else {
			    need += colMinWidth[i];
			}
		    }
		    // Width left after the percentage columns goes to the other columns in proportion to
		    // their mins; with none, it stays unassigned.
		    if (need > 0) {
			for (i=0; i < numCols; i++) {
			    if (colPercent[i] == 0) {
				colWidth[i] = (colMinWidth[i] * W) / need;
			    }
			}
		    }
		} else {
		    // Too narrow for every target, so each column is interpolated from its min toward its
		    // percentage target or its max.
		    int W = prefWidth - minWidth;
		    int D = tmpMaxWidth - minWidth;
		    for (i=0; i < numCols; i++) {
			int a1 = colMinWidth[i];
			int a2 = colMaxWidth[i];
			if (colPercent[i] > 0) {
			    // Try to assign something, though it will be
			    // > than max ...
			    
			    a2 = (colPercent[i] * (prefWidth - t)) / 100;
			    if (a2 < a1) {
				a2 = a1;
			    }
			}
			if (D > 0) {
			    colWidth[i] = a1 + ((a2 - a1) * W) / D;
			} else {
			    colWidth[i] = colMinWidth[i];
			}
			D += -a2 + a1;
			W += -colWidth[i] + a1;
		    }
		}
	    } else {

		// Example: W=30, D=60, a column with min 10 and max 40 gets 10+30*30/60=25; W and D then
		// shrink by that column's share.
		int W = prefWidth - minWidth;
		int D = maxWidth - minWidth;

		for (i=0; i < numCols; i++) {
		    int a = colMinWidth[i];
		    int b = colMaxWidth[i];
		    if (D > 0) {
			colWidth[i] = a + ((b - a) * W) / D;
		    } else {
			colWidth[i] = colMinWidth[i];
		    }
		    D += -b + a;
		    W += -colWidth[i] + a;
		}
	    }
	}
	
	// First column starts after the left border, padding and one spacing gap; each later one adds
	// the previous width plus a gap.
	int w = leftX + css.border_spacing_x;
	for (i=0; i < numCols; i++) {
	    colCoord[i] = w;
	    w += (colWidth[i] + css.border_spacing_x);
	}
	
	w += rightX;
	height = topY + css.border_spacing_y;
	
	if (caption != null) {
	    caption.oy = 0;
	    caption.ox = leftX;
	    TableCellBox cc =
		(TableCellBox)caption;
	    // The caption is laid out across the columns and gaps between the outer spacing, and row
	    // groups then start below it.
	    cc.layout(w - leftX - rightX, -1);
	    height += caption.height;
	}
	TableRowGroupBox group = (TableRowGroupBox)firstRowGroup;
	while (group != null) {
	    // Each group sits inside one spacing gap on both sides and below the content laid out so
	    // far.
	    group.ox = leftX + css.border_spacing_x;
	    group.width = width - leftX - rightX 
		- (2 * css.border_spacing_x);
	    group.oy = height;
	    group.layout(reqHeight);
	    height += group.height;
	    group = (TableRowGroupBox)group.next;
	}

	// A fixed height larger than the content stretches the table, and adjustHeight passes it on to
	// a lone row group.
	if (fixedHeight > height) {
	    height = fixedHeight;
	    adjustHeight();
	}
	height += bottomY + css.border_spacing_y;
	m.advance(height);
    }

    /**
     * Only a table with exactly one row group receives the height; with several groups nothing
     * changes.
     */
    private void adjustHeight() {
	TableRowGroupBox group = (TableRowGroupBox)firstRowGroup;
	if (group != null) {
	    if (group.next == null) {
		group.height = height;
		group.adjustHeight();
		return;
	    }
	}
    }

    void paint(Graphics g) {
	// Background and borders cover only the area below the caption, and a side's border is drawn
	// only when its width is positive and its style is not 8.
	if ((css.misc & 1) != 0) {
	    Rectangle r = g.getClipBounds();
	    int skipTop = 0;
	    if (caption != null) {
		skipTop = caption.height;
	    }
	    if (r != null) {
		paintBackground(g, r, 0, skipTop, width, height - skipTop, 0);
	    }
	    paintBorders(g, r, 0, skipTop, width, height - skipTop,
			 (css.border_top_width > 0) &&
			 css.border_top_style != 8,
			 (css.border_bottom_width > 0) &&
			 css.border_bottom_style != 8,
			 (css.border_left_width > 0) && 
			 css.border_left_style != 8,
			 (css.border_right_width > 0) &&
			 css.border_right_style != 8);
	}
	TableRowGroupBox group = (TableRowGroupBox)firstRowGroup;
	while (group != null) {
	    group.paint(g);
	    group = (TableRowGroupBox)group.next;
	}
	// Caption is drawn last, through the layout's outline painter at its own offset.
	if (caption != null) {
	    cssLayout.outlinePainter.drawBox(g, caption, 
					     caption.ox, caption.oy);
	}
    }

    CSSBox addChild(CSSBox b) {

	// Row groups keep any groups whose display is 50 at the end: with A then F(50), adding B gives
	// A, B, F.
	if (b instanceof TableRowGroupBox) {

	    if (firstRowGroup == null) {
		lastRowGroup = b;
		firstRowGroup = b;
		b.next = null;
	    } else {
		if (lastRowGroup.css.display == 50
		    && b.css.display != 50) {
		    if (firstRowGroup != lastRowGroup) {
			CSSBox t = firstRowGroup;
			while (t.next != null) {
			    if (t.next.css.display == 50) {
				break;
			    }
			    t = t.next;
			}
			b.next = t.next;
			t.next = b;
		    } else {
			firstRowGroup = b;
			b.next = lastRowGroup;
		    }
		} else {
		    lastRowGroup.next = b;
		    b.next = null;
		    lastRowGroup = b;
		}
	    }
	    // Clearing anonRowGroup makes later loose children start a new anonymous group after this
	    // one.
	    b.setParentBox(this);
	    anonRowGroup = null;
	} else if (b instanceof TableColBox) {

	    if (firstCol == null) {
		lastCol = b;
		firstCol = b;
		b.next = null;
	    } else {
		lastCol.next = b;
		b.next = null;
		lastCol = b;
	    }
	} else if ((b instanceof BlockBox)
		   && b.css.display == 55) {
	    caption = (BlockBox)b;
	    b.setParentBox(this);
	} else {
	    boolean isText = (b instanceof TextBox);
	    if (isText) {
		// Empty text adds nothing, so no anonymous group gets created for it.
		if (((TextBox)b).isEmpty()) {
		    return this;
		}
	    }

	    TableRowGroupBox rg = anonRowGroup;

	    if (rg == null) {

		// The anonymous group inherits the table's style with display 48; anonRowGroup is set
		// after addChild(rg) because that call clears it.
		CSSAttribs a = new CSSAttribs(cssLayout.sdata, css);
		a.display = 48;
		rg = new TableRowGroupBox(null, a, cssLayout);
		addChild(rg);
		anonRowGroup = rg;
	    }
	    rg.addChild(b);
	}
	return this;
    }

    /**
     * Each column box covers span columns; the index is reduced by each skipped span, and a
     * covering box with children is searched further. Example: spans 2 and 3 with col 3 reach the
     * second box with col 1; returns null past the last column.
     */
    TableColBox getCellColBox(int col) {
	CSSBox b = firstCol;
	while (b != null) {
	    TableColBox c = (TableColBox)b;
	    if (c.span > col) {
		b = c.firstCol;
		if (b == null) {
		    return c;
		}
	    } else {
		col -= c.span;
		b = b.next;
	    }
	}
	return null;
    }

    public String toString() {
	return "table" + super.toString();
    }

    // Rectangle version of findAbsolutePosition
    void findBoundingBox (Rectangle r) {
        // Absolute origin comes from findAbsolutePosition starting at zero; the size is the
        // table's own width and height.
        Point pp = new Point () ;
        pp.y = 0 ;
        pp.x = 0 ;
        findAbsolutePosition (pp) ;
        r.x = pp.x ;
        r.y = pp.y ;
        r.width = width ;
        r.height = height ;
    }

    // managing virtual boxes
	int getCount(int aType, Point p) {
		// Sums the counts of the row groups; caption and columns are not counted.
		int returnVal = 0;
		for (CSSBox box = firstRowGroup; box != null; box = box.next) {
			returnVal += box.getCount(aType, p);
		}
		return returnVal;
	}
	/**
	 * Row groups are searched in list order and the first non-null match wins.
	 */
	CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
		for (CSSBox box = firstRowGroup; box != null; box = box.next) {
			CSSBox returnVal = box.findChildByIndex_r(aType, aIndex, aPoint);
			if (returnVal != null) return returnVal;
		}
		return null;
	}

}
