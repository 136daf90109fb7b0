/*
 * Lays out, paints and hit-tests a tree of boxes placed outside the normal flow, keeping each
 * box's children in ascending z-index order. A box either stands for itself or, as a wrapper that
 * add builds around a plain box, holds that box in firstBlock; when firstBlock is set, most
 * methods act on it alone and skip the children. layout walks the tree, computing each origin from
 * the CSS offsets, the containing box and the static position after previousSibling, and grows the
 * shared BoxList's maxWidth and maxHeight. _paint and _getBoxAt then walk the same tree in z
 * order, honouring ancestor clips and visibility. Floats laid out inside a box go to its
 * FloatPainter, which is painted after the box and hit-tested before it.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

class PositionedBox extends BlockBox
{
  /**
   * Child boxes, all PositionedBox because add wraps any other box; add keeps them in ascending
   * z_index order, with equal values in insertion order.
   */
  Vector children = new Vector();
  /**
   * BoxList shared by the whole tree; add and substitute hand it to new children, and
   * layoutAbsoluteBox grows its maxWidth and maxHeight.
   */
  BoxList list;
  /**
   * When true, this box itself is never painted or hit-tested; only firstBlock or the children
   * are.
   */
  boolean dummy = false;

  /**
   * The plain box this wrapper stands for; while set, visibility, layout, paint, hit tests and
   * lookups go to it and the children are ignored.
   */
  private CSSBox firstBlock;

  /**
   * The box laid out before this one in flow; layoutAbsoluteBox takes the static position from the
   * box after it, or from just past it.
   */
  CSSBox previousSibling;

  private FloatPainter floatPainter = new FloatPainter();

  PositionedBox(DElement element, CSSAttribs css, CSSLayout cssLayout, byte dynamic, CSSBox b)
  {
    super(element, css, cssLayout, dynamic);
    // fold margins into the offsets; -123456 marks "auto"
    if (css.margin_left != AUTO) {
      // A zero margin stays as it is; a nonzero one moves into the offset and becomes AUTO, e.g.
      // margin_left 10 with left 5 gives left 15.
      if (css.margin_left != 0) {
        if (css.left == AUTO) {
          css.left = css.margin_left;
        } else {
          css.left += css.margin_left;
        }
        css.margin_left = AUTO;
      }
    } else if (css.margin_right != AUTO && css.margin_right != 0) {
      if (css.right == AUTO) {
        css.right = css.margin_right;
      } else {
        css.right += css.margin_right;
      }
      css.margin_right = AUTO;
    }
    if (css.margin_top != AUTO) {
      if (css.margin_top != 0) {
        if (css.top == AUTO) {
          css.top = css.margin_top;
        } else {
          css.top += css.margin_top;
        }
        css.margin_top = AUTO;
      }
    } else if (css.margin_bottom != AUTO && css.margin_bottom != 0) {
      if (css.bottom == AUTO) {
        css.bottom = css.margin_bottom;
      } else {
        css.bottom += css.margin_bottom;
      }
      css.margin_bottom = AUTO;
    }
    floatPainter = new FloatPainter();
    previousSibling = b;
  }

  /**
   * Wrapper for a plain box b: copies its position, offsets, display, width, percentage flags and
   * z_index, adding non-AUTO left and right margins into left and right; top and bottom are copied
   * without margins.
   */
  PositionedBox(boolean dummy, CSSBox b, BoxList bl)
  {
    super(null, null, null, (byte)0);
    this.dummy = dummy;
    if (b != null) {
      CSSAttribs ca = b.css;
      css = new CSSAttribs(b.cssLayout.sdata, null);
      css.position = ca.position;

      css.left = ca.left;
      if (ca.margin_left != AUTO) {
        css.left += ca.margin_left;
      }
      css.top = ca.top;

      css.right = ca.right;
      if (ca.margin_right != AUTO) {
        css.right += ca.margin_right;
      }
      css.bottom = ca.bottom;

      css.display = ca.display;
      css.width = ca.width;
      css.percentage_flag = ca.percentage_flag;
      css.z_index = ca.z_index;
    }
    firstBlock = b;
    list = bl;
  }

  /**
   * A wrapper hands visibility only to its block; otherwise this box gets it and every child gets
   * it with self set to true.
   */
  void propagateVisibility(short b, boolean self)
  {
    if (firstBlock == null) {
      super.propagateVisibility(b, self);
      Enumeration e = children.elements();
      while (e.hasMoreElements()) {
        CSSBox bb = (CSSBox)e.nextElement();
        bb.propagateVisibility(b, true);
      }
      return;
    }
    firstBlock.propagateVisibility(b, self);
  }

  /**
   * Moves this box and every descendant by (dx, dy); nested PositionedBoxes recurse, other
   * children shift only their own origin.
   */
  void changeTopAndLeft(int dx, int dy)
  {
    oy += dy;
    ox += dx;
    Enumeration e = children.elements();
    while (e.hasMoreElements()) {
      CSSBox b = (CSSBox)e.nextElement();
      if (b instanceof PositionedBox) {
        ((PositionedBox)b).changeTopAndLeft(dx, dy);
      } else {
        b.oy += dy;
        b.ox += dx;
      }
    }
  }

  void setParentBox(CSSBox pb)
  {
    super.setParentBox(pb);
    // A box with position 126 under an inline parent takes the block from inline2Block as its
    // parent instead.
    if (parentBox.getType() == BOX_INLINE && css.position == 126) {
      InlineBox ib = (InlineBox)parentBox;
      parentBox = ib.inline2Block();
    }
  }

  /**
   * Depth-first replacement of old by b; returns true at the first match. When old is a child, b
   * is cast to PositionedBox and given this tree's list.
   */
  boolean substitute(CSSBox old, CSSBox b)
  {
    if (firstBlock == old) {
      firstBlock = b;
      return true;
    }
    for (int i = 0; i < children.size(); i++) {
      PositionedBox rb = (PositionedBox)children.elementAt(i);
      if (rb == old) {
        ((PositionedBox)b).list = list;
        children.setElementAt(b, i);
        return true;
      }
      if (rb.substitute(old, b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empties the whole subtree, children first, and drops firstBlock.
   */
  void clear()
  {
    firstBlock = null;
    for (int i = 0; i < children.size(); i++) {
      PositionedBox rb = (PositionedBox)children.elementAt(i);
      rb.clear();
    }
    children.removeAllElements();
  }

  /**
   * Tests one box; an inline box uses the bounding box of its parts. A clip, relative to the box
   * origin, replaces the box bounds. The point goes on relative to the origin, e.g. box at (100,
   * 50) and point (120, 60) give (20, 10).
   */
  private CSSBox do_getBoxAt(int x, int y, Point rv, CSSBox b)
  {
    int bx = b.ox;
    int by = b.oy;
    int bw = b.width;
    int bh = b.height;
    if (b.getType() == BOX_INLINE) {
      InlineBox ib = (InlineBox)b;
      Rectangle rr = new Rectangle();
      ib.findBoundingBox(rr);
      bx = rr.x;
      by = rr.y;
      bw = rr.width;
      bh = rr.height;
    }
    CSSBox result = null;
    CSSRect clip = b.css.clip;
    if (clip != null) {
      if (x >= bx + clip.left && y >= by + clip.top &&
          x < bx + clip.right && y < by + clip.bottom) {
        result = b.getBoxAt(x - bx, y - by, rv);
      }
    } else if (x >= bx && y >= by && x < bx + bw && y < by + bh) {
      result = b.getBoxAt(x - bx, y - by, rv);
    }
    return result;
  }

  CSSBox _getBoxAt(int x, int y, Point rv)
  {
    CSSBox result = null;
    CSSBox b = firstBlock;
    if (b == null) {
      // Children are tried from highest z_index down, so the topmost hit wins; only a box without
      // firstBlock searches them.
      for (int i = children.size() - 1; i >= 0 && result == null; i--) {
        PositionedBox rb = (PositionedBox) children.elementAt(i);
        result = rb._getBoxAt(x, y, rv);
      }
    }
    if (!dummy) {
      b = this;
    }
    // The box itself, or its block, is tried only when no child matched; a dummy without a block
    // has b null here and tests nothing.
    if (result == null && b != null && _isVisible(b) && !isClippedByParents(x, y, b)) {
      result = do_getBoxAt(x, y, rv, b);
    }
    return result;
  }

  /**
   * Draws on a copy of g so ancestor clips and the box clip don't stay on the caller's Graphics;
   * inline boxes are not drawn here.
   */
  private void do_paint(Graphics g, CSSBox b)
  {
    if (b != null && _isVisible(b) && b.getType() != BOX_INLINE) {
      Graphics gg = g.create();
      applyClippingFromParents(gg, b);
      gg.clipRect(b.ox, b.oy, b.width, b.height);
      b.cssLayout.outlinePainter.drawBox(gg, b, b.ox, b.oy);
      gg.dispose();
    }
  }

  void _paint(Graphics g)
  {
    if (firstBlock != null) {
      do_paint(g, firstBlock);
      return;
    }
    // children are sorted by z-index: negative ones go below this box
    int index = 0;
    // Since children are sorted ascending, the first z_index of zero or more ends the group below;
    // index marks where the second loop resumes. With z-indices -2, -1, 0, 3: two children, then
    // this box, then the other two.
    for (int i = 0, sz = children.size(); i < sz; i++) {
      PositionedBox rb = (PositionedBox) children.elementAt(i);
      if (rb.css.z_index >= 0) {
        break;
      }
      rb._paint(g);
      index++;
    }
    if (!dummy) {
      do_paint(g, this);
    }
    for (int i = index, sz = children.size(); i < sz; i++) {
      PositionedBox rb = (PositionedBox) children.elementAt(i);
      rb._paint(g);
    }
  }

  /**
   * False as soon as the box or any ancestor has a position other than 124 and bit 1 of misc
   * clear.
   */
  private boolean _isVisible(CSSBox b)
  {
    while (b != null) {
      if (b.css.position != 124 && (b.css.misc & 1) == 0) {
        return false;
      }
      b = b.getParentBox();
    }
    return true;
  }

  /**
   * Starts at the parent, so the box's own clip is not applied here; each clip edge is relative to
   * that ancestor's origin.
   */
  private static void applyClippingFromParents(Graphics g, CSSBox b)
  {
    b = b.getParentBox();
    while (b != null) {
      if (b.css.position != 124) {
        CSSRect clip = b.css.clip;
        if (clip != null) {
          g.clipRect(b.ox + clip.left, b.oy + clip.top,
                     clip.right - clip.left, clip.bottom - clip.top);
        }
      }
      b = b.getParentBox();
    }
  }

  /**
   * Counterpart of applyClippingFromParents for hit tests: true once the point lies outside any
   * such ancestor's clip.
   */
  private boolean isClippedByParents(int x, int y, CSSBox b)
  {
    b = b.getParentBox();
    while (b != null) {
      if (b.css.position != 124) {
        CSSRect clip = b.css.clip;
        if (clip != null &&
            (x < b.ox + clip.left || y < b.oy + clip.top ||
             x >= b.ox + clip.right || y >= b.oy + clip.bottom)) {
          return true;
        }
      }
      b = b.getParentBox();
    }
    return false;
  }

  /**
   * b sizes absolute layout: position 126 uses b's width and height, position 6 the pane size, or
   * b's when there is no pane. A null b does nothing; a dummy without a block places nothing
   * itself but lays out its children with the same b.
   */
  void layout(CSSBox b)
  {
    if (b == null) {
      return;
    }
    if (!dummy || firstBlock != null) {
      if (css.position == 125) {
        layoutRelativeBox();
      } else if (css.position == 126) {
        layoutAbsoluteBox(b.width, b.height);
      } else if (css.position == 6) {
        ice.storm.DocPane p = b.cssLayout.docPane;
        layoutAbsoluteBox(p == null ? b.width : p.getPaneWidth(), p == null ? b.height : p.getPaneHeight());
      }
    }
    if (firstBlock == null) {
      for (int i = 0; i < children.size(); i++) {
        PositionedBox rb = (PositionedBox) children.elementAt(i);
        rb.layout(b);
      }
    }
  }

  /**
   * Returns the box whose DOM node is n; a wrapper checks only its block.
   */
  CSSBox findCSSBox(DNode n)
  {
    if (firstBlock != null) {
      if (firstBlock.getDomNode() == n) {
        return firstBlock;
      }
      return null;
    }
    if (getDomNode() == n) {
      return this;
    }
    for (int i = 0; i < children.size(); i++) {
      PositionedBox rb = (PositionedBox)children.elementAt(i);
      CSSBox b = rb.findCSSBox(n);
      if (b != null) {
        return b;
      }
    }
    return null;
  }

  /**
   * Returns the PositionedBox in this subtree that is b; wrappers never match and are not
   * searched.
   */
  PositionedBox findBox(CSSBox b)
  {
    if (firstBlock != null) {
      return null;
    }
    if (b == this) {
      return this;
    }
    PositionedBox rtrn = null;
    for (int i = 0; i < children.size(); i++) {
      PositionedBox rb = (PositionedBox) children.elementAt(i);
      rtrn = rb.findBox(b);
      if (rtrn != null) {
        break;
      }
    }
    return rtrn;
  }

  /**
   * Inserting before the first child with a strictly larger z_index keeps the order _paint and
   * _getBoxAt rely on, with equal values after earlier ones.
   */
  void add(CSSBox b, CSSBox pb)
  {
    PositionedBox actualBox = null;
    if (!(b instanceof PositionedBox)) {
      actualBox = new PositionedBox(true, b, list);
    } else {
      actualBox = (PositionedBox)b;
      actualBox.list = list;
    }
    actualBox.setParentBox(pb);
    for (int i = 0; i < children.size(); i++) {
      PositionedBox rb = (PositionedBox) children.elementAt(i);
      if (b.css.z_index < rb.css.z_index) {
        children.insertElementAt(actualBox, i);
        return;
      }
    }
    children.addElement(actualBox);
  }

  /**
   * A right offset replaces left when its magnitude is larger, e.g. left 5 and right -20 give x =
   * 20. Inline boxes only store the shift; other boxes get an absolute origin from the parent plus
   * the shift.
   */
  private void layoutRelativeBox()
  {
    CSSBox b = (firstBlock != null) ? firstBlock : this;
    int x = 0;
    int y = 0;
    if (b.css.left != AUTO) {
      x = b.css.left;
    }
    if (b.css.right != AUTO && Math.abs(b.css.right) > Math.abs(x)) {
      x = -b.css.right;
    }
    if (b.css.top != AUTO) {
      y = b.css.top;
    }
    if (b.css.bottom != AUTO && Math.abs(b.css.bottom) > Math.abs(y)) {
      y = -b.css.bottom;
    }
    if (b.getType() == BOX_INLINE) {
      InlineBox ib = (InlineBox)b;
      ib.relX = x;
      ib.relY = y;
      
    } else {
      Point p = new Point();
      p.x = b.ox; p.y = b.oy;
      if (b.parentBox != null) {
        b.parentBox.findAbsolutePosition(p);
      }
      b.ox = p.x + x;
      b.oy = p.y + y;
      if (b.parentBox != null && b.parentBox.minWidth == b.parentBox.maxWidth) {
        b.width = b.maxWidth;
      }
    }
  }

  void layoutAbsoluteBox(int totalWidth, int totalHeight)
  {
    CSSBox b = (firstBlock != null) ? firstBlock : this;
    Rectangle bbox = new Rectangle();
    int w = totalWidth;
    int h = totalHeight;
    int offsetX = 0, offsetY = 0;
    bbox.x = 0; bbox.y = 0; bbox.width = 0; bbox.height = 0;
    
    // bbox is the parent's bounding box, giving the static position when left and right are both
    // AUTO.
    CSSBox temp = b.parentBox;
    if ( temp != null ) {
      temp.findBoundingBox(bbox);
    }
    // A fixed box's containing block is the viewport, where it is scrolled to.
    if (b.css.position == 6) {
      temp = null;
      if (b.cssLayout.docPane != null) {
        offsetX = b.cssLayout.docPane.getScrollX(); offsetY = b.cssLayout.docPane.getScrollY();
      }
    }
    // offsetX and offsetY become the origin of the nearest ancestor, from the parent up, whose
    // position is not 124; with none they stay 0.
    while ( temp != null ) {
      if ( temp.css.position != 124 ) {
        offsetX = temp.ox; offsetY = temp.oy;
        break;
      }
      temp = temp.parentBox;
    }

    // Static shift relative to bbox: the top-left of the box after previousSibling, or, when there
    // is none, just below a block sibling or just right of any other; float placeholders are
    // measured by their block.
    int addX = 0, addY = 0;
    if (b instanceof PositionedBox) {
      PositionedBox pb = (PositionedBox) b;
      CSSBox ps = pb.previousSibling;
      if (ps != null) {
        Rectangle rec = new Rectangle();
        boolean foundNext = false;
        if (ps.next != null) {
          ps = ps.next;
          foundNext = true;
        }
        if (ps.getType() == BOX_FLOAT_PLACEHOLDER) {
          ps = ((FloatBox)ps).getBlock();
        }
        ps.findBoundingBox(rec);
        addX = rec.x - bbox.x;
        addY = rec.y - bbox.y;
        if (! foundNext) {
          if (ps.getType() == BOX_BLOCK) {
            addY += rec.height;
          } else {
            addX += rec.width;
          }
        }
      }
    }
    b.calcMinMaxWidths();
    int left = b.css.left;
    int right = b.css.right;
    int margin_left = b.css.margin_left;
    int margin_right = b.css.margin_right;
    int width = b.css.width;
    // Under flag 0x100000 width is a percentage: a block takes all of totalWidth, any other box
    // that share of w, e.g. 50 of 800 gives 400.
    if ( ( b.css.percentage_flag & 0x100000 ) != 0 ) {
      if (b.getType() == BOX_BLOCK) {
	width = totalWidth;
      } else {
	width = (w * width) / 100;
      }
    }

    int auto = AUTO;

    int extras = b.css.border_left_width + b.css.border_right_width +
        b.css.padding_left + b.css.padding_right;
    // w becomes the room inside borders and padding, while percentages below still use totalWidth.
    w -= extras;
    
    // Given left or right drops the static shift; a left flagged 0x10 is a percentage of
    // totalWidth, while right is used as is.
    if (left == auto && right == auto) {
      left = bbox.x - offsetX;
    } else {
      addX = 0;
      if ( ( b.css.percentage_flag & 0x10 ) != 0 ) {
	left = ( left * totalWidth) / 100;
      }
    }
    if (width == auto) {
      if (left == auto) {
	left = 0;
      }
      if (right == auto) {
	right = 0;
      }
    }
    if (left == auto || right == auto || width == auto) {
      if (margin_left == auto) {
	margin_left = 0;
      }
      if (margin_right == auto) {
	margin_right = 0;
      }
    }
    if (margin_left == auto && margin_right == auto) {
      margin_left = margin_right = (w - left - right - width)/2;
    }
    // The first AUTO among margin_left, margin_right, width, left and right takes the leftover;
    // with none, right is recomputed. Both margins AUTO split it first: w 600, width 200, offsets
    // 0 give margins of 200 each and right 0.
    if (margin_left == auto) {
      margin_left = w - left - right - width - margin_right;
    } else if (margin_right == auto) {
      margin_right = w - left - right - width - margin_left;
    } else if (width == auto) {
      // A width above maxWidth is clamped and the excess goes to left when right was given, else
      // to right, e.g. room 800, maxWidth 300 and given right give left 500 and width 300.
      width = w - left - right - margin_left - margin_right;
      if (width > b.maxWidth) {
        if (b.css.right != auto) {
          left += width - b.maxWidth;
        } else {
          right += width - b.maxWidth;
        }
        width = b.maxWidth;
      } else if (width < b.minWidth) {
        width = b.minWidth;
      }
    } else if (left == auto) {
      left = w - right - width - margin_left - margin_right;
    } else if (right == auto) {
      right = w - left - width - margin_left - margin_right;
    } else {
      right = w - left - width - margin_left - margin_right;
    }

    int top = b.css.top;
    int bottom = b.css.bottom;
    int margin_top = b.css.margin_top;
    int margin_bottom = b.css.margin_bottom;
    int height = b.css.height;
    // Flag 8 makes height a percentage in the same way as width.
    if ( ( b.css.percentage_flag & 8 ) != 0 ) {
      if (b.getType() == BOX_BLOCK) {
	height = totalHeight;
      } else {
	height = (h * height)/100;
      }
    }

    extras = b.css.border_top_width + b.css.border_bottom_width +
        b.css.padding_top + b.css.padding_bottom;
    h -= extras;
    
    if (top == auto && bottom == auto) {
      top = bbox.y - offsetY;
    } else {
      addY = 0;
      if ( ( b.css.percentage_flag & 0x80000 ) != 0 ) {
	top = (top * totalHeight)/100;
      }
    }
    // Only bottom is pinned to 0 here; an AUTO top keeps the static position from above.
    if (height == auto && bottom == auto) {
      bottom = 0;
    }
    if (height == auto || bottom == auto) {
      if (margin_top == auto) {
	margin_top = 0;
      }
      if (margin_bottom == auto) {
	margin_bottom = 0;
      }
    }
    if (margin_top == auto && margin_bottom == auto) {
      margin_top = margin_bottom = (h - top - bottom - height)/2;
    }
    if (margin_top == auto) {
      margin_top = h - top - bottom - height - margin_bottom;
    } else if (margin_bottom == auto) {
      margin_bottom = h - top - bottom - height - margin_top;
    } else if (height == auto) {
      // -1 lets the box take its content height after layout.
      height = -1;
    } else if (top == auto) {
      top = h - height - bottom - margin_top - margin_bottom;
    } else if (bottom == auto) {
      bottom = h - top - height - margin_top - margin_bottom;
    } else {
      // With no AUTO value the vertical case recomputes top, not bottom.
      top = h - bottom - height - margin_top - margin_bottom;
    }

    b.ox = left + margin_left + offsetX + addX;
    b.oy = top + margin_top + offsetY + addY;
    // A PositionedBox lays out with its own float handling; any other box gets a FloatManager and
    // grows past floats by skipTill.
    if (b instanceof PositionedBox) {
      ((PositionedBox)b).layout(width, height);
    } else {
      FloatManager m = new FloatManager(0, width);
      b.layout(width, height, m);
      b.height += m.skipTill(width);
    }
    // Content taller than the given height keeps its height and, when top is AUTO, moves up so its
    // bottom stays put; shorter content is stretched.
    if ( height >= 0 ) {
      if (b.height > height) {
        if (top == auto) {
          b.oy -= b.height - height;
        }
      } else {
        b.height = height;
      }
    } else if (top == auto) {
      // With top and height auto, the box's bottom margin edge is bottom above the container's.
      b.oy = h + extras - bottom - margin_bottom - b.height + offsetY + addY;
    }
    // Grows the list's extents to reach this box's right and bottom edges.
    if (b.ox + b.width > list.maxWidth) {
      list.maxWidth = b.ox + b.width;
    }
    if (b.oy + b.height > list.maxHeight) {
      list.maxHeight = b.oy + b.height;
    }
  }

  void dispose()
  {
    super.dispose();
  }

  /**
   * Floats are hit-tested first because they are painted above the box.
   */
  CSSBox getBoxAt(int ex, int ey, Point rv)
  {
    CSSBox b = floatPainter.getBoxAt(ex, ey, rv);
    if (b == null) {
      b = super.getBoxAt(ex, ey, rv);
    }
    return b;
  }

  void layout(int parentContentWidth, int parentContentHeight)
  {
    // Clearing first stops floats of an earlier layout from being painted or hit again.
    floatPainter.clear();
    FloatManager m = new FloatManager(0, parentContentWidth);
    super.layout(parentContentWidth, parentContentHeight, m);
    height += m.skipTill(parentContentWidth);
    CSSBox b = m.getFirstFloater();
    if (b != null) {
      floatPainter.add(b);
    }
  }

  /**
   * Floats are painted after the box's content, negative z-indices before positive.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    floatPainter.paintNegativeZ_Indices(g);
    floatPainter.paintPositiveZ_Indices(g);
  }
}
