package ice.pilots.html4;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;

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
      // the object fills the content box: the margins, borders and padding are this box's
      b.css = new CSSAttribs(cssLayout.sdata, css);
    } else {
      block = (BlockBox)block.addChild(b);
    }
    return this;
  }

  CSSBox getBoxAt(int x, int y, Point rv)
  {
    // Points are translated by the scroll offset. A hit on the inner block itself or on nothing
    // reports this box.
    CSSBox b = floatPainter.getBoxAt(x + scrollX, y + scrollY, rv);
    if (b == null) {
      b = block.getBoxAt(x + scrollX, y + scrollY, rv);
    }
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
    // The box is as wide as its content asks, or as its given width, and its own edges and the
    // frame of its pane.
    block.calcMinMaxWidths();
    boolean given = css.width != AUTO && (css.percentage_flag & 0x100000) == 0;
    ObjectBox o = getObjectBox();
    int bp = css.border_left_width + css.border_right_width + css.padding_left + css.padding_right
      + (o == null || given ? 0 : ((Painter)o.getObjectPainter()).frameWidth(cssLayout));
    minWidth = (given ? css.width : block.minWidth) + bp;
    maxWidth = (given ? css.width : block.maxWidth) + bp;
  }

  public int getScrollableWidth()
  {
    return block.width;
  }

  public int getScrollableHeight()
  {
    return block.height;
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
    block.height += m2.skipTill(w);
    CSSBox b = m2.getFirstFloater();
    if (b != null) {
      floatPainter.add(b);
    }
  }

  public void paintScrollable(Graphics g)
  {
    block.paint(g);
    floatPainter.paintNegativeZ_Indices(g);
    floatPainter.paintPositiveZ_Indices(g);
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

  /**
   * The painter of a ScrollBox's object: a scroll pane in the document's canvas, at the size of
   * the object, whose view lays out and paints the inner block. Mouse events on the view go on
   * to the canvas at the document point.
   */
  static class Painter implements ObjectPainter
  {
    private final ScrollPane pane;
    private ObjectBox box;
    private int width, height;
    private final boolean always;
    private boolean disposed;
    private final Canvas view = new Canvas() {
      {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      }

      public Dimension getPreferredSize() {
        ScrollBox s = scrollBox();
        return s == null ? new Dimension() : new Dimension(s.getScrollableWidth(), s.getScrollableHeight());
      }

      public void paint(Graphics g) {
        ScrollBox s = scrollBox();
        if (s != null)
          s.paintScrollable(g);
      }

      protected void processMouseEvent(MouseEvent e) {
        forward(e);
      }

      protected void processMouseMotionEvent(MouseEvent e) {
        forward(e);
      }
    };

    /** always: scroll bars show also when the content fits (overflow: scroll). */
    Painter(boolean always)
    {
      pane = new ScrollPane(always ? ScrollPane.SCROLLBARS_ALWAYS : ScrollPane.SCROLLBARS_AS_NEEDED);
      this.always = always;
      pane.add(view);
      pane.getHAdjustable().addAdjustmentListener(e -> scrolled());
      pane.getVAdjustable().addAdjustmentListener(e -> scrolled());
    }

    private ScrollBox scrollBox()
    {
      return box == null ? null : box.getScrollBox();
    }

    private void forward(MouseEvent e)
    {
      Component c = pane.getParent();
      if (c != null)
        c.dispatchEvent(javax.swing.SwingUtilities.convertMouseEvent(view, e, c));
    }

    /** Hit tests in the box go to the content under the point the pane is scrolled to. */
    private void scrolled()
    {
      ScrollBox s = scrollBox();
      if (s != null) {
        Point p = pane.getScrollPosition();
        s.setScrollPosition(p.x - s.css.border_left_width - s.css.padding_left,
                            p.y - s.css.border_top_width - s.css.padding_top);
      }
    }

    /** Puts the pane in the document's canvas (not in a printout), where the bars get their sizes. */
    private void attach(CSSLayout l)
    {
      if (!disposed && !l.inPrintMode && l.docPane != null && pane.getParent() == null)
        ((Container)l.docPane.getComponent(0)).add(pane);
    }

    /** The width of the pane's frame on both sides, which the content of the box gives up. */
    int frameWidth(CSSLayout l)
    {
      attach(l);
      return 2 * pane.getInsets().left;
    }

    /** A length in pixels at 100 % zoom, as the box asks for them. */
    private int unzoom(int v)
    {
      int z = box.cssLayout.zoom;
      return (v * 256 + z - 1) / z;
    }

    public ObjectBox getBox()
    {
      return box;
    }

    public void setBox(ObjectBox box)
    {
      this.box = box;
    }

    /** The content width of the scroll box, which its layout has set. */
    public int getPrefWidth()
    {
      ScrollBox s = scrollBox();
      CSSAttribs c = s.css;
      return unzoom(s.width - c.border_left_width - c.border_right_width - c.padding_left - c.padding_right);
    }

    /** Lays the inner block out: its given height, or the height of the content. */
    public int getPrefHeight()
    {
      ScrollBox s = scrollBox();
      CSSAttribs c = s.css;
      int w = s.width - c.border_left_width - c.border_right_width - c.padding_left - c.padding_right
        - frameWidth(box.cssLayout);
      Insets i = pane.getInsets(); // its frame on the left and top, the frame and bars on the right and bottom
      int h = c.height != AUTO && (c.percentage_flag & 8) == 0 ? c.height - 2 * i.top : -1;
      s.layoutScrollable(w, h);
      if (always || h >= 0 && s.getScrollableHeight() > h)
        s.layoutScrollable(w - pane.getVScrollbarWidth(), h);
      if (h < 0)
        h = s.getScrollableHeight() + (always || s.getScrollableWidth() > w ? pane.getHScrollbarHeight() : 0);
      return unzoom(h + 2 * i.top);
    }

    public void setPainterSize(int width, int height)
    {
      this.width = width;
      this.height = height;
    }

    public void setFontHints(CSSAttribs css)
    {
    }

    public void setForeground(Color c)
    {
    }

    public void setBackground(Color c)
    {
    }

    public void setBorderVisible(boolean visible)
    {
    }

    /** Puts the pane where the box paints it (g is translated to there) and shows the view anew. */
    public void paint(Graphics g)
    {
      if (disposed || box == null)
        return;
      if (!FormControl.place(pane, box.cssLayout, g, width, height)) {
        view.paint(g);
        return;
      }
      view.invalidate();
      pane.validate();
      scrolled();
      view.repaint();
    }

    /** Takes the pane out of the page. */
    void dispose()
    {
      disposed = true;
      Container c = pane.getParent();
      if (c != null)
        c.remove(pane);
    }
  }
}
