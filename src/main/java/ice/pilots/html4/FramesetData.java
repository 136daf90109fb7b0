package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

/**
 * Builds the FramesetInfo tree while frameset elements are parsed: frameset is the root and
 * curFrameset the open one that receives new children.
 */
class FramesetData {

  private ThePilot pilot;
	private final Vector allFramsetInfos = new Vector();
	FramesetInfo frameset = null;
	FramesetInfo curFrameset = null;
	/** the component whose area the frames share, and the listener of its size */
	private Component area;
	private ComponentAdapter resizer;
	/** the frames' viewports and the URLs they load */
	private final Vector loads = new Vector();

  FramesetData(ThePilot pilot) {
    this.pilot = pilot;
  } // FramesetData(ThePilot)

  void dispose() {
		if (area != null)
			area.removeComponentListener(resizer);
		area = null;
		FramesetInfo fi = frameset;
		if (fi != null) {
			frameset = null;
			fi.dispose();
		} // if (fi != null)
  } // dispose()

  void sendFramesetOnload() {
	DDocument doc = pilot.getDDocument();
	if (doc == null) 
	  return;
	// Sends event 13 to each frameset element, in the order they were begun.
	int N = allFramsetInfos.size();
	for (int i = 0; i != N; i++) {
	  FramesetInfo fi = (FramesetInfo) allFramsetInfos.elementAt(i);
 	  doc.processEvent(13, fi.framesetElem);
	} // for (int i = 0; i != N; i++)
  } // sendFramesetOnload()

  void layout(int x, int y, int w, int h) {
	if (frameset != null)
	  frameset.layout(x, y, w, h);
  } // layout(int, int, int, int)

  void beginFrameset(DElement framesetElem, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes, FramesDivider framesDivider) {
	// 1 when the frameset has several rows, otherwise 2
	int orientation = rowValues.length > 1 ? 1 : 2;
	FramesetInfo fi = new FramesetInfo(framesetElem, colValues, colTypes, rowValues, rowTypes, orientation);
		// Every frameset is recorded, even one its parent cannot take.
		allFramsetInfos.addElement(fi);
	if (frameset == null) {
	  frameset = fi;
	  curFrameset = fi;
	} else if (curFrameset.canAddChild()) {
	  framesDivider.setFramesetInfo(curFrameset);
	  curFrameset.addChild(fi, framesDivider);
	  curFrameset = fi;
	} // if..else
  } // beginFrameset(DElement, int[] colVals, int[] colTypes, int[] rowVals, int[] rowTypes, FramesDivider)
  
  void updateFramesetInfo(DElement framesetElem, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes) {
    if (allFramsetInfos == null)
      return;
    int N = allFramsetInfos.size();
    for (int i = 0; i != N; i++) {
      FramesetInfo fi = (FramesetInfo) allFramsetInfos.elementAt(i);
      if (fi.framesetElem == framesetElem)
	fi.upDateSizes(colValues, colTypes, rowValues, rowTypes);
    } // for (int i = 0; i != N; i++)
  } // updateFramesetInfo(DElement, int[] colVals, int[] colTypes, int[] rowVals, int[] rowTypes)

  /**
   * Shows the frames of a document whose body is a FRAMESET: a child viewport for each FRAME,
   * named by its name and loading its src, laid out in this viewport's area (again when that
   * changes size). Frames and dividers go into the top-level viewport's container. The page's
   * own component is hidden while frames show. On the event thread.
   */
  void show(DDocument doc) {
	DElement body = (DElement) doc.getBody();
	boolean frames = body != null && body.tagId == 34;
	Viewport vp = pilot.getViewport(), top = vp;
	while (top.getParent() != null)
	  top = top.getParent();
	Container c = top.getContainer();
	Component own = vp == top ? pilot.getComponent() : vp.getContainer();
	if (own != null && own.isVisible() != !frames) {
	  own.setVisible(!frames);
	  if (c != null)
		c.validate();
	}
	if (!frames || c == null)
	  return;
	if (c.getLayout() instanceof BorderLayout && !(c.getLayout() instanceof FramesLayout)) {
	  Component center = ((BorderLayout) c.getLayout()).getLayoutComponent(BorderLayout.CENTER);
	  c.setLayout(new FramesLayout());
	  if (center != null)
		((BorderLayout) c.getLayout()).addLayoutComponent(center, BorderLayout.CENTER);
	}
	add(body);
	area = vp == top ? c : vp.getContainer();
	resizer = new ComponentAdapter() {
	  public void componentResized(ComponentEvent e) {
		relayout();
	  }

	  public void componentMoved(ComponentEvent e) {
		relayout();
	  }
	};
	area.addComponentListener(resizer);
	relayout();
	for (int i = 0; i < loads.size(); i += 2)
	  pilot.getStormBase().renderContent((String) loads.elementAt(i + 1), null,
										 ((Viewport) loads.elementAt(i)).getId());
	sendFramesetOnload();
  }

  /** Adds a FRAMESET with its frames and nested framesets, or a FRAME, where there is room. */
  private void add(DElement e) {
	if (curFrameset != null && !curFrameset.canAddChild())
	  return;
	if (e.tagId == 34) {
	  int[][] cols = lengths(e.getAttribute(Names.attrId("cols")));
	  int[][] rows = lengths(e.getAttribute(Names.attrId("rows")));
	  beginFrameset(e, cols[0], cols[1], rows[0], rows[1], new FramesDivider(e));
	  for (DNode n = e.first; n != null; n = n.next)
		if (n instanceof DElement)
		  add((DElement) n);
	  endFrameset();
	} else if (e.tagId == 33 && curFrameset != null) {
	  Viewport v = pilot.getViewport().createChild(e.getAttribute(63));
	  addFramesetChild(v, new FramesDivider(e));
	  String src = e.getAttribute(102);
	  if (src != null) {
		loads.addElement(v);
		loads.addElement(pilot.getDDocument().resolveUrl(src));
	  }
	}
  }

  /** Lengths of cols or rows: values, then types (1 percent, 2 relative, 0 pixels). */
  static int[][] lengths(String s) {
	String[] p = (s == null || s.trim().length() == 0 ? "*" : s).split(",");
	int[][] r = new int[2][p.length];
	for (int i = 0; i < p.length; i++) {
	  String t = p[i].trim();
	  int type = t.endsWith("%") ? 1 : t.endsWith("*") ? 2 : 0;
	  if (type != 0)
		t = t.substring(0, t.length() - 1).trim();
	  try {
		r[0][i] = t.length() == 0 ? 1 : (int) Double.parseDouble(t);
	  } catch (NumberFormatException ex) {
		r[0][i] = 1;
		type = 2;
	  }
	  r[1][i] = type;
	}
	return r;
  }

  /** Lays the frames out in the area: the top-level container inside its insets, or a frame's. */
  void relayout() {
	Component a = area;
	if (a == null)
	  return;
	if (pilot.getViewport().isTopLevel()) {
	  Insets i = ((Container) a).getInsets();
	  layout(i.left, i.top, a.getWidth() - i.left - i.right, a.getHeight() - i.top - i.bottom);
	} else
	  layout(a.getX(), a.getY(), a.getWidth(), a.getHeight());
  }

  /** The top container's layout while frames show: frames and dividers keep their bounds. */
  static class FramesLayout extends BorderLayout {
	public void addLayoutComponent(Component comp, Object constraints) {
	  if (constraints != null)
		super.addLayoutComponent(comp, constraints);
	}
  }

  void endFrameset() {
	if (curFrameset != null)
	  curFrameset = curFrameset.getParent();
  } // endFrameset()

  /**
   * Returns false when no frameset is open or the current one cannot take more children.
   */
  boolean addFramesetChild(Viewport v, FramesDivider f) {
	FramesetInfo fi = curFrameset;
	if (fi == null)
	  return false;	// not inside a frameset
	if (fi.canAddChild()) {
	  fi.addChild(v, f);
	  f.setFramesetInfo(fi);
	  return true;
	} // if (fi.canAddChild())
	return false;
  } // addFramesetChild(Viewport, FramesDivider)

}
