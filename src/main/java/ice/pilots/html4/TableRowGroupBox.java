/*
 * Lays out, paints and hit-tests a group of table rows kept as a singly linked list from firstRow
 * to lastRow. addChild appends rows and wraps other non-empty children into a shared anonymous
 * row. layout sizes the rows in passes (cells confined to one row, then spanning cells, then cell
 * heights) and then stacks the rows with vertical border spacing; adjustHeight can later stretch
 * the rows proportionally to a group height set from outside. If the enclosing table's direction
 * flag is 1, setParentBox sets rtlSet, and notifyChildrenGenerated then reverses the cells of
 * every row.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowGroupBox extends CSSBox{
	CSSBox firstRow;
	CSSBox lastRow;

	boolean rtlSet = false;

	private TableRowBox anonRow;

	/**
	 * Per-column counters, reset to a four-slot array; each row added decrements every positive
	 * entry among the first numUsedCols.
	 */
	int[] usedCols;
	int numUsedCols;

	int realNumCols;

	void resetColInfo() {
		usedCols = new int[4];
		numUsedCols = 0;
	}

	void notifyChildrenGenerated() {
		if (!rtlSet) {
			return;
		}

		// Every row is reversed against the widest row's column count, so rows with 3 and 5
		// columns are both reversed with 5.
		int max = 0;
		for (CSSBox b = firstRow;
				b != null;
				b = b.next) {
			TableRowBox trb = (TableRowBox) b;
			if (trb.numCols > max) {
				max = trb.numCols;
			}
		}

		for (CSSBox b = firstRow;
				b != null;
				b = b.next) {
			TableRowBox trb = (TableRowBox) b;
			trb.reverseCells(max);
		}
	}

	void adjustHeight() {
		CSSBox row = firstRow;

		int tot = 0;
		while (row != null) {
			tot += row.height;
			row = row.next;
		}

		row = firstRow;
		int dy = 0;
		while (row != null && tot > 0) {
			// Integer scaling by share of the total: rows of 20 and 30 in a group of height 100
			// become 40 and 60. The tot > 0 test keeps this from dividing by zero.
			int newHeight = row.height * height / tot;

			// Each row first moves down by the growth of all earlier rows; in the example the
			// second row moves down by 20.
			row.oy += dy;

			int extra = newHeight - row.height;
			dy += extra;

			((TableRowBox)row).adjustHeight(extra);

			row.height = newHeight;
			row = row.next;
		}
	}

  TableRowGroupBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
		super(e, css, cssLayout);

		resetColInfo();
  }

  void propagateVisibility(short visibility, boolean self) {
    boolean propagate = self ? setVisibility(visibility) : true;
    if(propagate) {
      for(CSSBox bb = firstRow; bb != null; bb = bb.next) {
        bb.propagateVisibility(visibility, true);
      }
    }
  }

	void dispose() {
		for (CSSBox b = firstRow, bn;
				b != null;
				b = bn) {
			bn = b.next;
			b.dispose();
		}
		lastRow = null;
		firstRow = null;
		anonRow = null;
		super.dispose();
		element = null;
	}

	CSSBox getFirstChild() {
		return firstRow;
	}

  void findAbsolutePosition(java.awt.Point p) {
		p.y += oy;
		parentBox.findAbsolutePosition(p);
	}

	/**
	 * Rows are scanned only while they start at or above ey, which relies on rows being ordered by
	 * oy. The first pass covers rows without multi-row cells, and the last row; the second pass
	 * covers rows whose spanning cells reach ey. A row that returns itself becomes a fallback,
	 * kept with its rv coordinates.
	 */
	CSSBox getBoxAt(int ex, int ey, java.awt.Point rv) {
		CSSBox fallback = null;
		int fallbackX = 0;
		int fallbackY = 0;

		for (CSSBox b = firstRow;
				b != null && ey >= b.oy;
				b = b.next) {
			TableRowBox row = (TableRowBox)b;
			if (row.numCellRows > 1 && row.next != null) {
				continue;
			}
			if (ey < b.oy + b.height) {
				fallback = b.getBoxAt(ex, ey - b.oy, rv);
				if (fallback != b) {
					return fallback;
				}
				fallbackX = rv.x;
				fallbackY = rv.y;
			}
		}

		for (CSSBox b = firstRow;
				b != null && ey >= b.oy;
				b = b.next) {
			TableRowBox row = (TableRowBox)b;
			if (row.numCellRows <= 1 || row.next == null) {
				continue;
			}

			/** Walk down to the last row covered by this row's
			 * spanning cells, stopping early at the row that
			 * contains ey.
			 */
			CSSBox t = row.next;
			// With numCellRows 3, t starts at the next row and advances at most once more,
			// stopping early if ey lies inside the current row.
			for (int i = row.numCellRows - 1;
					t.next != null && i > 1 && ey >= t.oy + t.height;
					t = t.next, --i) {
			}

			if (ey < t.oy + t.height) {
				CSSBox box = b.getBoxAt(ex, ey - b.oy, rv);
				if (box != b) {
					return box;
				}
				if (fallback == null) {
					fallback = b;
					fallbackX = rv.x;
					fallbackY = rv.y;
				}
			}
		}

		if (fallback != null) {
			rv.x = fallbackX;
			rv.y = fallbackY;
			return fallback;
		}
		else {
			// No row was hit, so the group itself is returned with the local coordinates.
			rv.x = ex;
			rv.y = ey;
			return this;
		}
	}

	DNode getDomNode() {
		return element;
	}

	void layout(int reqHeight) {
   // Assumes the parent box carries the table's vertical border spacing.
   int border_spacing_y = parentBox.css.border_spacing_y;

		CSSBox b;

		// Start each layout from zero heights and offsets.
		for (b = firstRow;
				b != null;
				b = b.next) {
      b.height = 0;
      b.oy = 0;
    }

		TableRowBox row;
		for (row = (TableRowBox)firstRow;
				row != null;
				row = (TableRowBox)row.next) {
			row.layout(reqHeight);
		}

		for (row = (TableRowBox)firstRow;
				row != null;
				row = (TableRowBox)row.next) {
			for (TableCellBox cell = (TableCellBox)row.firstCell;
					cell != null;
					cell = (TableCellBox)cell.next) {
				// Cells in the last row count as single-row here, since no rows follow them; other
				// spanning cells wait for the next pass.
				if (cell.rowspan == 1 || row.next == null) {
					cell.calcRowHeights(border_spacing_y);
				}
			}
		}

		for (row = (TableRowBox)firstRow;
				row != null;
				row = (TableRowBox)row.next) {
			for (TableCellBox cell = (TableCellBox)row.firstCell;
					cell != null;
					cell = (TableCellBox)cell.next) {
          if (cell.rowspan > 1 && row.next != null) {
            cell.calcRowHeights(border_spacing_y);
          }
      }
    }

		for (row = (TableRowBox)firstRow;
				row != null;
				row = (TableRowBox)row.next) {
			for (TableCellBox cell = (TableCellBox)row.firstCell;
					cell != null;
					cell = (TableCellBox)cell.next) {
          cell.calcCellHeight(border_spacing_y);
      }
    }

    // Rows of 20 and 30 with spacing 2 get oy 0 and 22 and a group height of 52, because the
    // trailing spacing is removed.
    height = 0;
    for (b = firstRow; b != null; b = b.next) {
      b.oy = height;
      height += b.height + border_spacing_y;
		}
    if (height > 0) {
      height -= border_spacing_y;
		}
	}

	void paint(Graphics g) {
		Rectangle r = g.getClipBounds();
    TableBox tableBox = (TableBox)parentBox;

		OutlinePainter outlinePainter = cssLayout.outlinePainter;

		TableRowBox row = (TableRowBox)firstRow;
    // Painting stops at the first row that starts below the clip. A row above the clip is still
    // painted when its spanning cells reach down into it.
    while ((row != null) && (r.y + r.height >= oy + row.oy)) {
			if (r.y < oy + row.oy + row.height) {
				outlinePainter.drawBox(g, row, 0, oy + row.oy);
			}
			else if (row.numCellRows > 1 && row.next != null) {
				/** Walk down to the last row covered by this row's
				 * spanning cells; paint the row if that part is
				 * still inside the clip.
				 */
				CSSBox b = row.next;
        for (int i = row.numCellRows - 1;
						b.next != null && i > 1; b = b.next, --i) {
        }
        if (r.y < oy + b.oy + b.height) {
					outlinePainter.translate(g, 0, oy + row.oy);
					row.paint(g);
					outlinePainter.translate(g, 0, -oy - row.oy);
        }
      }

			row = (TableRowBox)row.next;
    }
	}

	void setParentBox(CSSBox parentBox) {
		super.setParentBox(parentBox);

		CSSBox b = parentBox;
		while (b != null && !(b instanceof TableBox)) {
			b = b.parentBox;
		}
		// Only the nearest TableBox ancestor decides the direction.
		if (b != null && b.css.directionFlag == 1) {
			rtlSet = true;
		}
	}

	CSSBox addChild(CSSBox b) {
		if (b instanceof TableRowBox) {
			for (int i = 0; i < numUsedCols; ++i) {
				if (usedCols[i] > 0)
					--usedCols[i];
			}

			if (firstRow == null) {
				lastRow = b;
				firstRow = b;
				b.next = null;
			}
			else {
				lastRow.next = b;
				b.next = null;
				lastRow = b;
			}
			b.setParentBox(this);

			// A real row ends the current anonymous row, so later non-row children start a new
			// one.
			anonRow = null;
		}
		else {
			// Empty text boxes are dropped and never create an anonymous row.
			if (b instanceof TextBox && ((TextBox)b).isEmpty()) {
				return this;
			}

			// Wrap non-row children in an anonymous table row
			TableRowBox r = anonRow;
			if (r == null) {
				CSSAttribs attribs = new CSSAttribs(cssLayout.sdata, css);
				attribs.display = 51;

				r = new TableRowBox(null, attribs, cssLayout);
				// The anonymous row is appended through this same method, which clears anonRow
				// before it is set below.
				addChild(r);

				anonRow = r;
			}
			r.addChild(b);
		}
		return this;
	}

  int getCount(int aType, java.awt.Point p) {
    int returnVal = 0;
    for (CSSBox box = firstRow; box != null; box = box.next) {
      // Totals are summed over all rows in order.
      returnVal += box.getCount(aType, p);
    }
    return returnVal;
  }

  CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
    for (CSSBox box = firstRow; box != null; box = box.next) {
      // Returns the first non-null match in row order.
      CSSBox returnVal = box.findChildByIndex_r(aType, aIndex, aPoint);
      if (returnVal != null)
        return returnVal;
    }
    return null;
  }

  public String toString() {
    return "tablerowgroup "+super.toString();
  }

}
