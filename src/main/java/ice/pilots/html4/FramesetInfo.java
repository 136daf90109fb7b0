/*
 * Lays out an HTML frameset as a grid of cells, each holding either a Viewport or a nested
 * FramesetInfo, with a FramesDivider after each cell. layout(int,int,int,int) stores the available
 * rectangle and rescales any divider drags to the new size. It then calls layout(), which turns
 * the column and row specs into pixel sizes and places each child and divider in row-major order.
 * A nested child is laid out by the same path, so layout goes down the tree one level at a time.
 * dividerMoved limits a drag so that no frame drops below 7 pixels, and then lays the cells out
 * again.
 */
package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Container;
import java.util.Vector;

class FramesetInfo {
	
	/**
	 * Values and types are paired by index; in layout() type 1 is a percentage, type 2 a relative
	 * weight and any other type a fixed pixel size.
	 */
	int colValues[];
	int colTypes[];
	int rowValues[];
	int rowTypes[];
	/**
	 * Holds two ints per child, width then height, in the order of children; created in
	 * layout(int,int,int,int) and refilled by each layout() call, then read by dividerMoved.
	 */
	int viewportSizes[] = null;
	DElement framesetElem;
	private int orientation;
	FramesetInfo parent;
	/**
	 * Parallel to framesetDividers: the divider at index i comes after child i, and each addChild
	 * adds one of each so the two indexes stay aligned.
	 */
	Vector children = new Vector();
	Vector framesetDividers = new Vector();
	/**
	 * x, y, w and h hold the last rectangle given to layout(int,int,int,int), with the divider
	 * widths already taken off w or h along the orientation.
	 */
	private int x;
	private int y;
	private int w;
	private int h;

	
	FramesetInfo(DElement _framesetElem, int[] _colValues, int[] _colTypes,
			int[] _rowValues, int[] _rowTypes, int _orientation) {
		this.framesetElem = _framesetElem;
		this.colValues = _colValues;
		this.colTypes = _colTypes;
		this.rowValues = _rowValues;
		this.rowTypes = _rowTypes;
		this.orientation = _orientation;
	}
	
	/**
	 * Disposes nested framesets down the tree and every divider at this level; Viewport children
	 * are not disposed here.
	 */
	void dispose() {		
		for (int i = 0; i < children.size(); i++) {
			Object o  = children.elementAt(i);
			if (o instanceof FramesetInfo)
				((FramesetInfo)o).dispose(); 
			
		}		
		for (int i = 0; i < framesetDividers.size(); i++) {
			Object o  = framesetDividers.elementAt(i);
			if (o instanceof FramesDivider ) 
				((FramesDivider)o).dispose(); 
		}
	}

	
	/**
	 * Takes new size specs only when the old and new column and row arrays are both present and
	 * have the same lengths. Otherwise the call does nothing, because the children were placed in
	 * the old grid shape.
	 */
	void upDateSizes(int[] _colValues, int[] _colTypes, int[] _rowValues, int[] _rowTypes) {
		// only update when the number of columns and rows stays the same
		if(colValues == null || _colValues == null || rowValues == null || _rowValues == null) {
			return;
		} else if (colValues.length != _colValues.length || rowValues.length != _rowValues.length )
			return;
		
		// clear moved X,Y for all dividers
		if (framesetDividers != null) {
			// Any divider drags apply to the old specs, so they are reset to zero before the new
			// sizes are laid out at the stored x, y, w and h.
			for (int i = 0; i != framesetDividers.size(); i++) {
				FramesDivider d = (FramesDivider)framesetDividers.elementAt(i);
				d.moved_X = 0;
				d.moved_Y = 0;
			}
		}
		
		this.colValues = _colValues;
		this.colTypes = _colTypes;
		this.rowValues = _rowValues;
		this.rowTypes = _rowTypes;
		
		layout();
	}
	
	int getOrientation() {
		return orientation;
	}
	void setOrientation(int o) {
		orientation = o;
	}

	/**
	 * The grid holds one child per cell, so with 2 columns and 3 rows at most 6 children fit.
	 */
	boolean canAddChild() {		
		return (children.size() < colValues.length * rowValues.length);
	}
	
	FramesetInfo getParent() {
		return parent;
	}

	/**
	 * The divider is added at the same index as the child so that layout() can pair them up.
	 */
	void addChild(Viewport v, FramesDivider f) {
		 
		children.addElement(v);
		framesetDividers.addElement(f);
	}
	
	/**
	 * Sets the back link so the nested frameset can reach its parent through getParent().
	 */
	void addChild(FramesetInfo fi, FramesDivider f) {
		fi.parent = this;
		children.addElement(fi);
		framesetDividers.addElement(f);
	}

	/**
	 * Limits a drag of the divider after child index so that both neighbouring frames stay at
	 * least 7 pixels wide or high. It adds the limited amount to the divider's moved offset and
	 * lays out again. A divider that is not in this frameset changes nothing. The return value is
	 * always 1.
	 */
	int dividerMoved(int disiredMove, FramesDivider source) {		
		int index = framesetDividers.indexOf(source);
		int minimum_frame_size = 7;		
		if (index >= 0) {
			
			// checking for overlaping of frames if we move divider to desired X or Y.
			// if we overlaped then we will take minimum possible position
			int k = (index * 2);
			// Orientation 1 reads the heights at k+1 and k+3, and other orientations read the
			// widths at k and k+2, for the child before and after the divider. For example,
			// heights of 100 and 50 with a requested move of +60 give 50-7=43.
			if (orientation == 1) {				
				if (disiredMove > (viewportSizes[k+3] - minimum_frame_size)) {
					disiredMove = (viewportSizes[k+3] - minimum_frame_size);
				}
				if (-disiredMove > (viewportSizes[k+1] - minimum_frame_size)) {
					disiredMove =-(viewportSizes[k+1] - minimum_frame_size);
				}
				source.moved_Y += disiredMove;
			} else {
				if (disiredMove > (viewportSizes[k+2] - minimum_frame_size)) {
					disiredMove = (viewportSizes[k+2] - minimum_frame_size);
				}
				if        (-disiredMove > (viewportSizes[k] - minimum_frame_size)) {
					disiredMove =-(viewportSizes[k] - minimum_frame_size);
				}
				source.moved_X += disiredMove;
			}
			layout();
		}
		return 1;
	}

	/**
	 * The last divider is given zero width and height, so no space is kept for it after the last
	 * child.
	 */
	void layout(int new_x, int new_y, int new_w, int new_h) {

		if (framesetDividers.size() > 0) {
			FramesDivider fd = (FramesDivider)framesetDividers.lastElement();
			fd.x_width = 0;
			fd.y_width = 0;
		}
		int sumDividerX = 0;
		int sumDividerY = 0;
		for (int i = 0; i != framesetDividers.size(); i++) {
			FramesDivider fd = (FramesDivider)framesetDividers.elementAt(i);
			sumDividerX += fd.x_width;
			sumDividerY += fd.y_width;
		}

		// calculate ratio between old [x,y] and new one	
		if(viewportSizes != null) { 
			// Ratios are kept in thousandths so that integer maths keeps drags in proportion. For
			// example, an old w of 400 and a new_w of 810 with 10 px of dividers gives
			// (800*1000)/400=2000, and a moved_X of 15 becomes 30. A stored size of zero leaves
			// the ratio at 1000, so offsets stay unchanged.
			int x_ratio = 1000;
			int y_ratio = 1000;
			if (w != 0) {
				x_ratio = ((new_w - sumDividerX) * 1000) / w;
			} 
			if (h != 0) {
				y_ratio = ((new_h - sumDividerY) * 1000) / h;
			} 
			for (int i = 0; i != framesetDividers.size(); i++) {
				FramesDivider fd = (FramesDivider)framesetDividers.elementAt(i);
				fd.moved_X = (fd.moved_X * x_ratio) / 1000;
				fd.moved_Y = (fd.moved_Y * y_ratio) / 1000;
			}
		} else { // viewportSizes == null
			// On the first layout nothing is rescaled, and the array gets two slots per child that
			// exists at this moment.
			viewportSizes = new int[children.size() * 2];
		}
		
		x = new_x;		
		y = new_y;		
		w = new_w;
		h = new_h;		
		
		// subtract the divider widths along the layout direction
		if (orientation == 1) {
			// Only the dimension along the orientation loses the divider widths, because dividers
			// are placed only in that direction in layout().
			h -=  sumDividerY;
		} else {
			w -= sumDividerX;
		}		
		layout();		
		
		// Repaints every divider after its bounds may have changed.
		for (int k = 0; k != framesetDividers.size(); k++) {
			FramesDivider fd = (FramesDivider)framesetDividers.elementAt(k);
			fd.getComponent().repaint();
		}
	}
	
	void layout() {
		// Columns are sized first: fixed sizes come off w, then percentages, then relative weights
		// share what is left. For example, w=500 with specs 100, 50% and * gives 100, 250 and 150.
		int pix_cols[] = new int[colValues.length];
		int pix_rows[] = new int[rowValues.length];		
		// First do columns
		int rest_size = w;
		int relCount = 0;
		int percentCount = 0;
		
		int i;
		for (i = 0; i < colValues.length; i++) {
			if (colTypes[i] == 1) {
				percentCount += colValues[i];
				pix_cols[i] = 0;
			} else if (colTypes[i] == 2) {
				relCount += colValues[i];
				pix_cols[i] = 0;
			} else {
				rest_size -= colValues[i];
				pix_cols[i] = colValues[i];
			}
		}

		// If the percentages would need more than what is left, they share that remainder by their
		// weights instead. For example, 60% and 60% with 300 px left and w=500 give 150 each.
		if (rest_size > 0 && percentCount > 0) {
			// first had percent value take percent first
			if ((percentCount * w) / 100 > rest_size) {
				// take what left and allocate percent in that remaining size
				int left = rest_size;
				for (i = 0; i < colValues.length; i++) {
					if (colTypes[i] == 1) {
						pix_cols[i] = left * colValues[i] / percentCount;
						rest_size -= pix_cols[i];
					}
				}
			} else {
				for (i = 0; i < colValues.length; i++) {
					if (colTypes[i] == 1) {
						pix_cols[i] = w * colValues[i] / 100;
						rest_size -= pix_cols[i];
					}
				}
			}
		}
		// Relative columns share whatever is left by weight; if nothing is left, they stay at 0.
		if (rest_size > 0 && relCount > 0) {
			// share the remaining size among relative values
			for (i = 0; i < colValues.length; i++) {
				if (colTypes[i] == 2) {
					pix_cols[i] = rest_size * colValues[i] / relCount;
				}
			}
		} else if (rest_size != 0 && rest_size != w) {
			// OverFlow: scale all sizes proportionally
			for (i = 0; i < colValues.length; i++) {
				// Scales every column by the gap between w and the sum w-rest_size that was given
				// out. For example, two fixed 200 px columns in w=300 leave rest_size=-100, so
				// each becomes 200+(-100*200)/400=150.
				pix_cols[i] += (rest_size * pix_cols[i]) / (w - rest_size );
			}
		}
		// Rows go through the same steps against h.
		rest_size = h;
		relCount = 0;
		percentCount = 0;
		for (i = 0; i < rowValues.length; i++) {
			if (rowTypes[i] == 1) {
				percentCount += rowValues[i];
				pix_rows[i] = 0;
			} else if (rowTypes[i] == 2) {
				relCount += rowValues[i];
				pix_rows[i] = 0;
			} else {
				rest_size -= rowValues[i];
				pix_rows[i] = rowValues[i];
			}
		}
		if (rest_size > 0 && percentCount > 0) {
			// first had percent value take percent first
			if ((percentCount * h) / 100 > rest_size) {
				// take what left and allocate percent in that remaining size
				int left = rest_size;
				for (i = 0; i < rowValues.length; i++) {
					if (rowTypes[i] == 1) {
						pix_rows[i] = left * rowValues[i] / percentCount;
						rest_size -= pix_rows[i];
					}
				}
			} else {
				for (i = 0; i < rowValues.length; i++) {
					if (rowTypes[i] == 1) {
						pix_rows[i] = h * rowValues[i] / 100;
						rest_size -= pix_rows[i];
					}
				}
			}
		}
		if (rest_size > 0 && relCount > 0) {
			for (i = 0; i < rowValues.length; i++) {
				if (rowTypes[i] == 2) {
					pix_rows[i] = rest_size * rowValues[i] / relCount;
				}
			}
		} else if (rest_size != 0 && rest_size != h) {
			// OverFlow: scale all sizes proportionally
			for (i = 0; i < rowValues.length; i++) {
				pix_rows [i] += (rest_size * pix_rows[i]) / (h - rest_size );
			}
		}
		
		int num = children.size();
		int col = 0;
		int row = 0;
		int ox = x;
		int oy = y;
		
		
// what we have:
// we add arrays of childrens and dividers
// but we need
// which divider is divider before frame and which is after frame	
		int k = 0;
		// Children are placed row by row. The first child gets a new divider with no movement as
		// its left or top neighbour, and every other child uses the divider at i-1.
		for (i = 0; i < num; i++) {
			Object o = children.elementAt(i);
			FramesDivider dividerBefore;
			if (i > 0) {
				dividerBefore = (FramesDivider)framesetDividers.elementAt(i - 1);
			} else {
				dividerBefore = new FramesDivider(null);
				dividerBefore.setFramesetInfo(this);
			}
			FramesDivider dividerAfter = (FramesDivider)framesetDividers.elementAt(i);
			
			// The cell grows by the drag of the divider after it and shrinks by the drag of the
			// divider before it; dividerMoved reads these sizes back.
			viewportSizes[k] = pix_cols[col] - dividerBefore.moved_X + dividerAfter.moved_X;
			viewportSizes[k+1] = pix_rows[row] - dividerBefore.moved_Y + dividerAfter.moved_Y;
			k += 2;
			
			if (o instanceof Viewport) {
				Viewport v = (Viewport) o;				
				v.viewportLayout(ox + dividerBefore.moved_X, oy + dividerBefore.moved_Y, pix_cols[col] - dividerBefore.moved_X + dividerAfter.moved_X , pix_rows[row] - dividerBefore.moved_Y + dividerAfter.moved_Y);
				
				// Orientation 1 puts a horizontal divider below the cell and moves down by its
				// height; other orientations put a vertical divider to its right and move right by
				// its width.
				if (orientation == 1) {								
					dividerAfter.getComponent().setBounds(ox , oy + pix_rows[row] + dividerAfter.moved_Y, pix_cols[col], dividerAfter.y_width);
					oy += dividerAfter.y_width;
				} else {
					dividerAfter.getComponent().setBounds(ox + pix_cols[col] + dividerAfter.moved_X, oy, dividerAfter.x_width, pix_rows[row]);
					ox += dividerAfter.x_width;
				}
				
				// The divider component goes into the container of the topmost Viewport, and only
				// when that container does not already hold it, so repeated layouts add no
				// duplicates.
				while (v.getParent() != null)
					v = v.getParent();				
				Container c = v.getContainer();
				if (c != null) {
					if (!c.isAncestorOf(dividerAfter.getComponent())) c.add(dividerAfter.getComponent());										
				}				
			} else if (o instanceof FramesetInfo) {
				((FramesetInfo)o).layout(ox + dividerBefore.moved_X, oy + dividerBefore.moved_Y, pix_cols[col] - dividerBefore.moved_X + dividerAfter.moved_X , pix_rows[row] - dividerBefore.moved_Y + dividerAfter.moved_Y);
				if (orientation == 1) {				
					dividerAfter.getComponent().setBounds(ox , oy + pix_rows[row] + dividerAfter.moved_Y, pix_cols[col], dividerAfter.y_width);					
					oy += dividerAfter.y_width;
				} else {
					dividerAfter.getComponent().setBounds(ox + pix_cols[col] + dividerAfter.moved_X, oy, dividerAfter.x_width, pix_rows[row]);
					ox += dividerAfter.x_width;
				}				
				if (children.size() > 0) {
					// A nested frameset has no container of its own, so the first Viewport found
					// inside it is used to reach the root container.
					Viewport v = getViewPort();
					if (v != null) {
						while (v.getParent() != null) {
							v = v.getParent();
						}
						
						Container c = v.getContainer();
						if (c != null) {
							if (!c.isAncestorOf(dividerAfter.getComponent())) c.add(dividerAfter.getComponent());										
						}
					}
				}
			} 
			// Moves to the next column and wraps to the next row at the end of pix_cols, adding
			// the row's height to oy.
			ox += pix_cols[col];
			col++;
			if (col >= pix_cols.length) {
				col = 0;
				ox = x;
				oy += pix_rows[row];
				row++;				
			}		
		}
	}

	/**
	 * Searches depth-first: it returns a Viewport child at this level if there is one, and
	 * otherwise searches inside the first nested frameset. It returns null when there are no
	 * children.
	 */
	private Viewport getViewPort() {
		FramesetInfo first = null;
		for (int i = 0; i != children.size(); i++) {
			Object x = children.elementAt(i);
			if (x instanceof Viewport) {
				return (Viewport)x;
			} else {
				if (first == null) first = (FramesetInfo)x; 
			}
		}
		if (first == null) return null;
		return first.getViewPort();
	}

}
