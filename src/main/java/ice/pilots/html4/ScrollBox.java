package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

public class ScrollBox extends BlockBox
{
  private BlockBox block;

  private FloatPainter floatPainter = new FloatPainter();

  private int scrollX, scrollY;

  ScrollBox(DElement element, CSSAttribs css, CSSLayout cssLayout, byte dynamic)
  {
    super(element, css, cssLayout, dynamic);
    // The inner block is forced to display 41 and takes over the background, and all flowed
    // content lives in it.
    CSSAttribs attribs = new CSSAttribs(cssLayout.sdata, css);
    attribs.display = 41;
    attribs.stealBackgroundFrom(css);
    block = new BlockBox(element, attribs, cssLayout, dynamic);
    block.setParentBox(this);
    if ( attribs.background_image != null ){
      block.loadBackgroundImage(cssLayout.doc);
    }
  }

  void dispose()
  {
    block.dispose();
    block = null;
    super.dispose();
  }

  CSSBox addChild(CSSBox b)
  {
    // Only ObjectBox children go on the outer box. addChild may return a different block, so the
    // result replaces block.
    if (b instanceof ObjectBox) {
      super.addChild(b);
    } else {
      block = (BlockBox)block.addChild(b);
    }
    return this;
  }

  CSSBox getBoxAt(int x, int y, Point rv)
  {
    // Points are translated by the scroll offset. A hit on the inner block itself or on nothing
    // reports this box.
    CSSBox b = block.getBoxAt(x + scrollX, y + scrollY, rv);
    if (b == null || b == block) {
      b = this;
    }
    return b;
  }

  public void setScrollPosition(int sx, int sy)
  {
    scrollX = sx;
    scrollY = sy;
  }

  void findAbsolutePosition_int(Point p)
  {
  }

  void calcMinMaxWidths()
  {
    block.calcMinMaxWidths();
  }

  public void paint(Graphics g)
  {
  }

  public int getScrollableWidth()
  {
    return ((CSSBox)block).width;
  }

  public int getScrollableHeight()
  {
    return ((CSSBox)block).height;
  }

  public void layoutScrollable(int parentContentWidth, int parentContentHeight)
  {
    floatPainter.clear();
    int w = parentContentWidth;
    // The content is never laid out narrower than its minimum width, so it may overflow and scroll
    // horizontally.
    if (w < block.minWidth) {
      w = block.minWidth;
    }
    FloatManager m2 = new FloatManager(0, w);
    block.layout(w, parentContentHeight, m2);
    ((CSSBox)block).height += m2.skipTill(w);
    CSSBox b = m2.getFirstFloater();
    if (b != null) {
      floatPainter.add(b);
    }
  }

  public void paintScrollable(Graphics g)
  {
    block.paint(g);
  }

  public ScrollBox getAncestorScrollBox()
  {
    CSSBox b = parentBox;
    while (b != null) {
      if (b instanceof ScrollBox) {
        return (ScrollBox)b;
      }
      b = b.parentBox;
    }
    return null;
  }

  public ObjectBox getObjectBox()
  {
    CSSBox b = first;
    if (b != null && b instanceof ObjectBox) {
      return (ObjectBox)b;
    }
    return null;
  }
}
