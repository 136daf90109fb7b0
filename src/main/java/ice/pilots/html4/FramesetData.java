package ice.pilots.html4;

import ice.storm.Viewport;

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

  FramesetData(ThePilot pilot) {
    this.pilot = pilot;
  } // FramesetData(ThePilot)

  void dispose() {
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
