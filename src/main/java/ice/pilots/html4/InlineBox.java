package ice.pilots.html4;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * container for inline elements (non-block-elements)
 */

class InlineBox extends CSSBox {

	int relX, relY;
	protected CSSBox first, last;

	// see getChunkDescentAscent for use
	protected CSSBox lastProcessedChild = null;
	protected int lastPosition = 0;

	/**
	 * is set to true by default; set to false as soon as a child box that is
	 * not an inline box is added
	 */
	boolean containsOnlyInlines = true;

	InlineBox(DElement element, CSSAttribs css, CSSLayout cssLayout, byte dynamic) {
		super(element, css, cssLayout);
		this.dynamic = dynamic;
		last = first = null;
	}

	CSSBox getLast() {
		return last;
	}

	/**
	 * Each child's next is read before that child is disposed. The element's back link is cleared
	 * too.
	 */
	void dispose() {
		for (CSSBox cb = first; cb != null; ) {
			CSSBox next = cb.next;
			cb.dispose();
			cb = next;
		}
		last = first = null;
		super.dispose();
		if (element != null) {
			element.hack_box = null;
			element = null;
		}
	}

	DNode getDomNode() {
		return element;
	}

	int getType() {
		return BOX_INLINE;
	}

	/**
	 * When include_self is set, children are updated only if setVisibility reports that they
	 * inherit.
	 */
	void propagateVisibility(short vis, boolean include_self) {
		boolean inherit = include_self ? setVisibility(vis) : true;
		if (inherit)
			for (CSSBox cb = first; cb != null; cb = cb.next)
				cb.propagateVisibility(vis, true);
	}

    CSSBox getFirstChild(){
        return first;
    }



	/**
	 * Replaces this box by a BlockBox that shares its element, style and children, and splices it
	 * into the parent's child list at this box's position. This box is left detached, with no
	 * children and no parent.
	 */
	BlockBox inline2Block() {
		// Changes the inlineBox to a norma blockBox
		css.display = 41;
		BlockBox newOne = new BlockBox(element, css, cssLayout, dynamic);
		// duplicate attributes
		newOne.element.hack_box = newOne;
		newOne.parentBox = parentBox;
		newOne.first = first;
		newOne.last = last;
		newOne.next = next;
		for (CSSBox p = newOne.first; p != null; p = p.next)
			p.setParentBox(newOne);

		CSSBox parent = parentBox;
		CSSBox child = parent.getFirstChild();
		Vector children = new Vector();
		// Every next link is cleared so that re-adding through addChild appends each box at the
		// list end instead of carrying its old tail along.
		while (child != null) { // clear parents' and siblings' links to this
			CSSBox next = child.next;
			child.next = null;
			if (child == this)
				child = newOne;
			children.addElement(child);
			child = next;
		}
		if (parent instanceof InlineBox) { // clear parent's link to first
			InlineBox iParent = (InlineBox)parent;
			iParent.last = null;
			iParent.first = null;
		}
		// parent is reassigned because addChild may return a different box to receive the
		// remaining children.
		for (int i = 0; i < children.size(); i++)
			parent = parent.addChild((CSSBox)children.elementAt(i));

		last = first = null;
		parentBox = null;
		// Both registrations point later lookups of this box at its replacement.
		cssLayout.boxList.substitute(this, newOne);
		cssLayout.substBoxes.put(this, newOne);
		return newOne;
	}

	/**
	 * Adds the passed box to the `<code>CSSBox</code>' hierarchy.
	 *
	 * @param box introduction to new <code>CSSBox</code>.
	 * @return The parent that will handle this box 
	 */
	CSSBox addChild(CSSBox box) {

		// Cleared by any child that is not BOX_INLINE, and never set back to true.
		if (box.getType() != BOX_INLINE)
			containsOnlyInlines = false;

		// A BOX_BLOCK child cannot sit in a non-block box, so this box is converted. The returned box
		// must be used for any later additions.
		if (box.getType() == BOX_BLOCK && !(this instanceof BlockBox)) {
			// This item become a blockBox
			BlockBox newOne = inline2Block();
			// Add the block again to the new parent
			newOne.addChild(box);
			return newOne;
		}

		if (first == null) {
			box.next = last;
			last = box;
			first = box;
		} else {
			box.next = last.next;
			last.next = box;
			last = box;
		}

		box.setParentBox(this);
		return this;
	}

	void findAbsolutePosition(Point p) {
		if (getType() == BOX_INLINE) {
			p.x += css.margin_left + css.border_left_width + css.padding_left;
			p.x += relX;
			p.y += relY;
		} else
			p.x += css.text_indent;
		super.findAbsolutePosition(p);
	}

	/**
	 * Walks up to the nearest BOX_BLOCK ancestor, summing the left offset of each box on the way. For
	 * example, margin 2, border 1, padding 3 and ox 10 give x = 16 for one inline level.
	 */
	void findBoundingBox(Rectangle r) {
		BlockBox blockBox = null;
		CSSBox box = this;
		int x = 0;
		while (box.parentBox != null) {
			if (box.getType() == BOX_INLINE) {
				x += box.css.margin_left + box.css.border_left_width + box.css.padding_left;
				x += box.ox;
			} else
				x += box.css.text_indent;
			if (box.getType() == BOX_BLOCK) {
				blockBox = (BlockBox)box;
				blockBox.recordBoundingBoxForInline(r, x, totalWidth);
				// A zero width from the block means no inline area was recorded, so the block's
				// own bounds are used instead.
				if (r.width == 0) {
					r.height = r.width = r.y = r.x = 0;
					blockBox.findBoundingBox(r);
				} else {
					// For positions 126 and 6 the rectangle stays relative to the block and is not
					// shifted to page coordinates.
					if (box.css.position != 126
						&& box.css.position != 6
						) {
						Point p = new Point(0, 0);
						if (box.parentBox != null)
							box.parentBox.findAbsolutePosition(p);
						r.x += p.x;
						r.y += p.y;
						r.x += relX;
						r.y += relY;
					}
				}
				break;
			} else
				box = box.parentBox;
		}
	}

	/**
	 * returns a refference to the block box that corespodts the given mouse coordinates or null.
	 */
	CSSBox getBoxAt(int ex, int ey, Point rv) {
		// Hit testing is horizontal only. The child whose span holds ex gets the point relative to
		// its own left edge. If that child finds nothing, the search stops and falls back to the
		// superclass.
		int x1 = 0;
		if (getType() == BOX_INLINE)
			x1 += css.margin_left + css.border_left_width + css.padding_left;
		else
			x1 += css.text_indent;
		for (CSSBox cb = first; cb != null; cb = cb.next) {
			if (cb.css.position == 125 && !(cb instanceof TextBox))
				continue;
			if (ex >= x1 && ex < x1 + cb.totalWidth) {
				CSSBox ret = cb.getBoxAt(ex - x1, ey, rv);
				if (ret == null)
					break;
				return ret;
			}
			x1 += cb.totalWidth;
		}
		return super.getBoxAt(ex, ey, rv);
	}

	protected final boolean changeDynamicStyle(int aCssState) {
		CSSAttribs dynstyle = cssLayout.getDynamicStyle(this, aCssState);
		if (dynstyle == null)
			return false;
		css = dynstyle;

		// Only states 0 and 4 propagate to nested inline boxes. The result reflects this box
		// alone.
		if (aCssState == 0
				|| aCssState == 4) {
			for (CSSBox cb = first; cb != null; cb = cb.next) {
				if (cb instanceof InlineBox)
					((InlineBox)cb).changeDynamicStyle(aCssState);
			}
			return true;
		}
		return true;
	}

	/**
	 * React to CSSLayout's request - delegate it to contents, if this isn't
	 * the dynamic root!
	 */
	void applyDynamicStyle(int aEvent) {
		// Only a dynamic root handles events here. Event 3 records that state 2 is active, so that
		// state 2 is applied again after event 21 applies state 4. Events 7 and 22 clear that
		// record.
		if (dynamic > 0) {
			if (aEvent == 5) {
				if (changeDynamicStyle(1))
					reqRepaint();
			} else if (aEvent == 3) {
				if (changeDynamicStyle(2))
				{
					redoDynamicActive = true;
					reqRepaint();
				}
			} else if (aEvent == 4) {
				// State 1 is preferred; state 0 is the fallback when no state 1 style exists.
				if (changeDynamicStyle(1))
					reqRepaint();
				else if (changeDynamicStyle(0))
					reqRepaint();
			} else if (aEvent == 21) {
				if (changeDynamicStyle(4))
                {
                    if (redoDynamicActive)
                    {
	                    changeDynamicStyle(2);
                        redoDynamicActive = false; 
                    }
					reqRepaint();
                }
			} else if ((aEvent == 7) || (aEvent == 22)) {
				if (css.cursor >= 0) {
					cssLayout.docPane.setCursor(Cursor.DEFAULT_CURSOR);
				}				
				if (changeDynamicStyle(0)) {
					redoDynamicActive = false;
					reqRepaint();					
				}				
			}
		} else
			super.applyDynamicStyle(aEvent);
	}

	private boolean redoDynamicActive;
	/*********************/
	/** Contents packer **/
	/*********************/

	int calcBreaks() {
		// totalWidth becomes the left edge plus every child's width plus the right edge, and each
		// child's ox is its offset from this box's left side. For example, l = 5, children 20 and
		// 30, and r = 4 give ox 5 and 25 and totalWidth 59.
		int l = 0, r = 0;

		if (getType() == BOX_INLINE) {
			l += css.margin_left + css.border_left_width + css.padding_left;
			r += css.margin_right + css.border_right_width + css.padding_right;
		} else
			l += css.text_indent;

		totalWidth = l;
		numBreaks = 0;

		for (CSSBox cb = first; cb != null; cb = cb.next) {
			numBreaks += cb.calcBreaks();
			cb.ox = totalWidth;
			totalWidth += cb.totalWidth;
		}
		totalWidth += r;

		return numBreaks;
	}

	/**
	 * Shifts each child's break positions by that child's offset. Negative entries move further
	 * from zero, so their sign is kept. Relies on calcBreaks having run: the returned count is the
	 * one stored there, and rv needs room for it from ix on.
	 */
	int getBreaks(int[] rv, int ix) {
		int l = 0;
		if (getType() == BOX_INLINE)
			l += css.margin_left + css.border_left_width + css.padding_left;
		else
			l += css.text_indent;
		int x = l;
		for (CSSBox cb = first; cb != null; cb = cb.next) {
			int num = cb.getBreaks(rv, ix);
			int j = 0;
			// A break at 0 in the first child stays at 0, so it remains in front of the left edge.
			if (cb == first && l > 0 && num > 0 && rv[ix] == 0)
				j++;
			for (; j < num; j++) {
				if (rv[ix + j] >= 0)
					rv[ix + j] += x;
				else
					rv[ix + j] -= x;
			}
			x += cb.totalWidth;
			ix += num;
		}
		return numBreaks;
	}

	long getChunkDescentAscent(int x, int w, LineBox aLineBox) {
		return getChunkDescentAscent(x, w, aLineBox, false);
	}

	/* When restoreChild is set, the search for the first child of the chunk
	   resumes from the child found by the previous call instead of starting
	   over with the first child. */
	long getChunkDescentAscent(int pxLineBoxStart, int aLineBoxWidth, LineBox aLineBox, boolean restoreChild) {
		// Always returns 0; results go to aLineBox through treatInlineBox. With restoreChild the
		// scan only moves forward from the cached child, so it suits chunks that start at or after
		// lastPosition.
		boolean isInline = getType() == BOX_INLINE;

		if (parentBox != null) {
			aLineBox._inheritedContentHeight = parentBox.css.font_size;
			aLineBox._inheritedLineHeight = TextBox.calculateLineHeight(parentBox.css, parentBox.css.font_size);
		}
			
		int leftX = 0;
		if (isInline)
			leftX += css.margin_left + css.border_left_width + css.padding_left;
		else {
			leftX += css.text_indent;
			// A chunk ending before the text indent holds no content.
			if (pxLineBoxStart + aLineBoxWidth <= leftX) {
				return 0;
			}
		}
    
		CSSBox child = first;

		int pxCursor = leftX;
        
		if (restoreChild && lastProcessedChild != null) {
			child = lastProcessedChild;
			pxCursor = lastPosition;

		}

		while (child != null) {
			// A zero-width child exactly at the chunk start is included rather than skipped.
			if (pxCursor + child.totalWidth > pxLineBoxStart ||
						(pxCursor == pxLineBoxStart && child.totalWidth == 0)) {		
				break;
			}
			pxCursor += child.totalWidth;
			child = child.next;
		}
		if (child == null) {
			return 0;
		}
		

		lastProcessedChild = child;
		lastPosition = pxCursor;
		

		// For example, cursor 40, line start 55 and child width 30 give a chunk starting 15 inside
		// the child, 15 wide unless the line is narrower.
		int pxChunkStart = pxLineBoxStart - pxCursor;
		int pxChunkWidth = child.totalWidth - pxChunkStart;
		if (pxChunkWidth > aLineBoxWidth) {
			pxChunkWidth = aLineBoxWidth;
		}
		long dawrap = child.getChunkDescentAscent(pxChunkStart, pxChunkWidth, aLineBox);
		aLineBox.treatInlineBox(dawrap, child.boxId, css.vertical_align_type);

		child = child.next;
		pxCursor += pxChunkWidth;
		aLineBoxWidth -= pxChunkWidth;
        	
		while (aLineBoxWidth > 0 && child != null) {
			pxChunkWidth = child.totalWidth;
			if (pxChunkWidth > aLineBoxWidth) {
				pxChunkWidth = aLineBoxWidth;
			}

			dawrap = child.getChunkDescentAscent(0, pxChunkWidth, aLineBox);
			aLineBox.treatInlineBox(dawrap, child.boxId, css.vertical_align_type);

			aLineBoxWidth -= pxChunkWidth;
			pxCursor += pxChunkWidth;
			child = child.next;
		}

		return 0;
	}

	/**
	 * Decorations are drawn only when misc bit 1 is set. x == 0 marks a chunk that begins at this
	 * box's left edge, and x + w == totalWidth marks one that ends at its right edge. Only then is
	 * that side's margin excluded and its border drawn.
	 */
	void paintChunk(Graphics g, int x, int w, LineBox aLineBox, int aBoxId) {
		FontMetrics fm;
		Rectangle r;

		/* --- paint our borders, backgrounds etc. --- */

		if ((css.misc & 1) != 0) {

			if (relX != 0 || relY != 0) {
				// A copy is translated so the caller's graphics keeps its origin.
				g = g.create();
				g.translate(relX, relY);
			}

			r = g.getClipBounds();

			int sx = x;
			int sw = w;

			if (x == 0) {
				sx = css.margin_left;
				sw -= sx;
			}

			if (x + w == totalWidth)
				sw -= css.margin_right;

			/* paint background and borders for inline boxes only if it has more than one child. */

                if (hasMoreThanOneChild())
			/* paint inline boxes background and borders */
                {	 
				fm = css.getFontMetrics();
				int ascent = fm.getAscent();
				int descent = fm.getDescent();

				int oh = css.font_size + css.padding_top + css.padding_bottom;
				if (aLineBox != null) {
					long compressedFontSize = TextBox.calculateCompressedFontSize(ascent, descent, css.font_size);
					int topOfInlineBox = aLineBox.getNormalizedBaseline()
										 - CSSBox.unwrapAscent(compressedFontSize)
										 - css.padding_top;
					paintBackground(g, r, sx, topOfInlineBox, sw, oh, 0);
					paintBorders(g, r
								 , sx, topOfInlineBox - css.border_top_width
								 , sw, oh + css.border_top_width + css.border_bottom_width
								 , css.border_top_width > 0 && css.border_top_style != 8
								 , css.border_bottom_width > 0 && css.border_bottom_style != 8
								 , css.border_left_width > 0 && css.border_left_style != 8 && x == 0
								 , css.border_right_width > 0 && css.border_right_style != 8 && x + w == totalWidth
								);
				}
			}
		}
		paintChildren(g,x,w, aLineBox);
    }

	
    /*
    	check whether inlinebox has more than one child, to decide whether its background is drawn
        */

    
    public boolean hasMoreThanOneChild() {
        CSSBox cb = first;
        if (cb != null && cb.next != null) {
        	return true;
        }
	else
		return false;
    }

    
	protected void paintChildren(Graphics g, int aStartX, int aWidth, LineBox aLineBox) {
		int yDeflection;

		int leftX = 0, rightX = 0;
		yDeflection = 0;

		if (getType() == BOX_INLINE) {
			leftX += css.margin_left + css.border_left_width + css.padding_left;
			rightX += css.margin_right + css.border_right_width + css.padding_right;
			if(aStartX + aWidth <= leftX) {
				// there's nothing inside, since aStartX + aWidth is already beyond our left border
				return;
			}
		} else {
			leftX += css.text_indent;
			if(aStartX + aWidth <= leftX) {
				// there's nothing inside, since aStartX + aWidth is already beyond our text indent
				return;
			}
		}

		// The right edge is subtracted only when the chunk reaches the box's end, and the left
		// edge only when the chunk starts at 0.
		if (aStartX + aWidth == totalWidth)
			aWidth -= rightX;
		if (aStartX == 0)
			aWidth -= leftX;

		CSSBox child = first;

		int pxCursor = leftX;

		// skip the children that lie entirely before aStartX
		while (child != null && (pxCursor + child.totalWidth) <= aStartX) {
			pxCursor += child.totalWidth;
			child = child.next;
		}
		if (child == null) {
			return;
		}

		int bx = aStartX - pxCursor;
		if (bx < 0) {
			bx = 0;
		}

		int bw = child.totalWidth - bx;
		if (bw > aWidth) {
			bw = aWidth;
		}

		OutlinePainter outlinePainter = cssLayout.outlinePainter;

		// Nested inline boxes, and painting without a line box, use no vertical deflection. Other
		// children are shifted by what the line box recorded for them.
		if ((child instanceof InlineBox)||(aLineBox==null)) {
			yDeflection = 0;
		}
		else {
			yDeflection = aLineBox.getYDeflectionOfChunk(child.boxId);
		}
		// translate the graphics context...
		outlinePainter.translate(g,pxCursor,yDeflection);

		// Painted with the origin moved to the child's left edge. The shift is undone right after,
		// so offsets do not accumulate.
		child.paintChunk(g,bx,bw,aLineBox,child.boxId);
        
		// and going back
		outlinePainter.translate(g,-pxCursor,-yDeflection);

		pxCursor += child.totalWidth;
		child = child.next;
		aWidth -= bw;
		while (aWidth > 0 && child != null) {
			bw = child.totalWidth;
			if (bw > aWidth) {
				bw = aWidth;
			}

			if ((child instanceof InlineBox)||(aLineBox==null)) {
				yDeflection = 0;
			}
			else {
				yDeflection = aLineBox.getYDeflectionOfChunk(child.boxId);
			}
			// translate the graphics context...
			outlinePainter.translate(g,pxCursor,yDeflection);

			child.paintChunk(g,0,bw,aLineBox,child.boxId);
            
			// and going back
			outlinePainter.translate(g,-pxCursor,-yDeflection);

			aWidth -= bw;
			pxCursor += bw;
			child = child.next;
		}
	}

	int getCount(int aType, Point aPoint) {
		int returnVal = 0;
		for (CSSBox box = first; (box!=null); box = box.next) {
			returnVal += box.getCount(aType, aPoint);
		}
		return returnVal;
	}

	/**
	 * Returns the first match in depth-first child order, or null.
	 */
	CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
		for (CSSBox box = first; (box!=null); box = box.next) {
			CSSBox returnVal = box.findChildByIndex_r(aType, aIndex, aPoint);
			if (returnVal!=null) return returnVal;
		}
		return null;
	}
}
