package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Bounding box.<br>
 *
 * CSS2 defines a number of box types which determine the image of content in visual media.
 * Current CSS box properties include width, height, border widths and paddings. CSS2 also
 * specifies concepts like block box, inline box, paragraph, margin and canvas.
 * <p>
 * CSSBox is abstract class which defines tree structure (parent, children siblings) and its
 * layouting behaviour based on above mentioned factors.
 *
 * @see CSSLayout
 */
abstract class CSSBox implements ImageObserver {

    static final int BOX_INLINE = 0;

    static final int BOX_BLOCK = 1;

    static final int BOX_FLOAT_PLACEHOLDER = 2;

    static final int BOX_DEFAULT = 3;

    protected static int idCounter;

    protected int boxId;

    protected CSSLayout cssLayout;

    protected CSSBox parentBox;

    protected CSSBox next;

    protected DElement element;

    /**
     * Size a small background image is pre-tiled up to along each
     * repeated axis.
     */
    private static final int tileOptMaxSize = 64;

    /**
     * The threshold of images that will be optimized.
     *
     * If it is set to zero, no images are optimized.
     */
    private static int tileOptThreshold;

    /**
     * <code>true</code> iff processing transparent images tiling optimization
     * is on.
     */
    private static boolean useTransparentTiling = true;

    CSSAttribs css;

    byte dynamic = 0;

    int numBreaks;

    int totalWidth;

    protected int _startingCharOffset;

    protected int _startingWordOffset;

    protected int _startingSentenceOffset;

    int minWidth, maxWidth, ox, oy, width, height;

    static Point cachedPoint = new Point();

    private static Rectangle tmp_rect = new Rectangle();

    static {
        String s="ice.pilots.html4.tileOptThreshold";
        tileOptThreshold=Defs.intProperty(s,32);
        if (tileOptThreshold<0)
            tileOptThreshold=0;
        else if (tileOptThreshold>32)
            tileOptThreshold=32;
        useTransparentTiling=Defs.booleanProperty(
            "ice.pilots.html4.transparentTiling",true);
    }

    protected CSSBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
        this.element = e;
        this.css = css;
        this.cssLayout = cssLayout;
        boxId = ++idCounter;
    }

    protected CSSBox(CSSLayout cssLayout) {
        this(null, null, cssLayout);
    }

    void dispose() {
        this.parentBox = null;
        this.cssLayout = null;
        this.next = null;
    }

    /**
     * Set visibility of the element.
     *
     * @param visibility The new visibility; only its lowest bit is used.
     * @return <code>true</code> if visibility was successfully applied,
     *   <code>false</code> otherwise.
     */
    protected final boolean setVisibility(short visibility) {
        // Dynamic styles of the node get the same visibility bit, so a later style switch does not
        // bring back the old state. Bit 0x20 marks styles whose visibility may be changed.
        if (this.dynamic > 0) {
            CSSAttribs[] atrs = (CSSAttribs[])cssLayout.dynamicStyles
                                                       .get(getDomNode());
            if (atrs != null) {
                for (int i=0; i<atrs.length; ++i) {
                    CSSAttribs c=atrs[i];
                    if (c != null && (c.misc & 0x20) != 0) {
                        // Apply the new visibility state to dynamic states,
                        // too.
                        c.misc &= ~1;
                        c.misc |= (visibility&1);
                    }
                }
            }
        }
        // Without the 0x20 bit the visibility is left untouched and false is returned.
        if ((this.css.misc&0x20) == 0)
            return false;

        this.css.misc &= ~1;
        this.css.misc |= (visibility&1);
        return true;
    }

    /**
     * Returns the CSS attributes of the node.
     * Dynamic styles are not taken into account at all.
     */
    public CSSAttribs getCSSAttribs() {
        return this.css;
    }

    /**
     * Propagate a visibility change.
     *
     * @param visibility Visibility state to propagate.
     * @param self <code>true</code> if we should set our own visibility
     *   state; <code>false</code> if we should not.
     */
    void propagateVisibility(short visibility, boolean self) {
        if (self)
            setVisibility(visibility);
        // Implementation of this method depends on the box.
    }

    void notifyChildrenGenerated() {
    }

    CSSBox getLast() {
        return null;
    }

    void setParentBox(CSSBox parent) {
        this.parentBox = parent;
    }

    final CSSBox getParentBox() {
        return this.parentBox;
    }

    CSSBox getFirstChild() {
        return null;
    }

    int getType() {
        return BOX_DEFAULT;
    }

    /**
     * Clearing minWidth up the whole parent chain marks each ancestor's width as needing to be
     * recomputed.
     */
    void invalidate() {
        CSSBox b = this;
        while (b != null) {
            b.minWidth = 0;
            b = b.parentBox;
        }
    }

    CSSBox getBoxAt(int x, int y, Point rv) {
        rv.x = x;
        rv.y = y;
        return this;
    }

    void applyDynamicStyle(int eventId) {
        CSSBox pb = this.parentBox;
        if (pb != null)
            pb.applyDynamicStyle(eventId);
    }

    /**
     * Adds each ancestor's offset, so p ends up holding the position in the top box's coordinates
     * plus whatever p held on entry.
     */
    void findAbsolutePosition(Point p) {
        p.x += this.ox;
        p.y += this.oy;

        if (this.parentBox != null)
            this.parentBox.findAbsolutePosition(p);
    }

    void findAbsolutePosition_int(Point p) {
        findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r) {
    }

    /**
     * Get the corresponding DOM node.
     */
    DNode getDomNode() {
        return null;
    }

    int calcBreaks() {
        return 0;
    }

    int getBreaks(int[] breaks, int idx) {
        return 0;
    }

    long getChunkDescentAscent(int x, int width, LineBox lineBox) {
        return 0;
    }

    void paintChunk(Graphics g, int x, int w, LineBox aLineMetrics,
                    int aBoxId) {
    }

    int getCount(int aType, Point p) {
        return 0;
    }

    String getText(int aType, int aIndex, AccessPosition aCarat) {
        return null;
    }

    CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
        return null;
    }

    int getStartingCharacterOffset() {
        return -1;
    }

    void calcMinMaxWidths() {
    }

    void layout(int parentContentWidth, int parentContentHeight,
                FloatManager floatManager) {
    }

    void paint(Graphics g) {
    }

    CSSBox addChild(CSSBox b) {
        return this;
    }

    void reqReflow() {
        cssLayout.refresh();
    }

    void reqRepaint() {
        if (cssLayout == null || cssLayout.docPane == null) {
            if (Debug.trace)
                Debug.trace("Could not repaint " + this);
            return;
        }
        // A local rectangle is used rather than the shared static one, because repaint requests
        // may come from image threads.
        Rectangle tmp_rect=new Rectangle();
        findBoundingBox(tmp_rect);
        if (tmp_rect.width != 0) {
            // The area is widened by the widest outline on each side, plus one pixel, so outlines
            // drawn outside the box are repainted too.
            int delta = cssLayout.maxOutlineWidth;
            cssLayout.docPane.reqRepaint(tmp_rect.x - delta, tmp_rect.y - delta,
                         tmp_rect.width + 1 + 2 * delta,
                         tmp_rect.height + 1 + 2 * delta);
        }
    }

    public String toString() {
        DNode n = getDomNode();
        String s = "NoNode";
        if (n != null)
            s = n.toString();
        return super.toString() + "[" + s + "]";
    }

    /**
     * Paints the background color and image of the box, clipped to
     * <code>clip_r</code>.
     */
    protected void paintBackground(Graphics g, Rectangle clip_r,
                                   int aX, int aY, int aW, int aH,
                                   int vadjust) {

        Color backColor = this.css.background_color;

        Image backImage = null;
        if (this.css.background_image instanceof Image)
            backImage = (Image)this.css.background_image;

        // The top box adopts its first child's background. The child's image and color are cleared
        // so they are not painted twice, and the result is written back so the adoption runs only
        // once.
        if (this.cssLayout.topBox == this && backColor == null) {
            // HACK: special processing for TopBox, which takes over the
            // background of its first child
            CSSBox f = getFirstChild();
            if (f != null) {
                if (backImage == null) {
                    Object o = f.css.background_image;
                    if (o instanceof Image) {
                        backImage = (Image)o;
                        f.css.background_image = null;
                        this.css.background_params = f.css.background_params;
                        ThePilot.prepareImage(backImage, this);
                        this.css.background_image = backImage;
                    }
                }
                backColor = f.css.background_color;
                f.css.background_color = null;
            }
            // assume that unspecified HTML style means white background.
            if (backColor == null)
                backColor = Color.white;
            this.css.background_color = backColor;
        }

        if (backImage == null && backColor == null)
            return;

        int boxWidth = aW;
        int boxHeight = aH;

        // apply the rectangle intersection operation, i.e.
        // self(aX,aY,aW,aH) \cap clip_r(clip_r.x.,clip_r.y,clip_r.width,
        // clip_r.height)

        int x_clip_shift = clip_r.x - aX; // offset of the clip's left edge

        // Intersects the box with clip_r horizontally; a left shift shortens the width, and the
        // right edge is then clamped to the clip width.
        if (x_clip_shift > 0) {
        // we need to shift left edge
            aW -= x_clip_shift; // decrease Width
            aX = clip_r.x;      // set Left edge to a new x
            if (clip_r.width < aW) // additional check for clipping the right
                // edge back
                aW = clip_r.width;
        } else if (clip_r.width + x_clip_shift < aW) {
            // shift + clip_r Width is smaller
            // than real Width => shift will clip the right edge
            aW = clip_r.width + x_clip_shift; // decrease Width
            // no need to modify aX
        }
        // else, this means that self is entirely within clip_r horizontally

        int y_clip_shift = clip_r.y - aY; // offset of the clip's top edge

        // Same intersection on the vertical axis.
        if (y_clip_shift > 0) {
            // we need to shift top edge
            aH -= y_clip_shift; // decrease Height
            aY = clip_r.y;      // set Top edge to a new y
            if (clip_r.height < aH) // additional check for clipping the bottom
                // edge back
                aH = clip_r.height;
        } else if (clip_r.height + y_clip_shift < aH) {
            // shift + clip_r Height is smaller
            // than real Height => shift will clip the bottom edge
            aH = clip_r.height + y_clip_shift; // decrease Height
            // no need to modify aY
        }
        // else, this means that self is entirely within clip_r vertically

        if (aW <= 0 || aH <= 0)
            return;         // painting would be useless

        // Color fills only the clipped area, while image placement uses the unclipped box size
        // saved in boxWidth and boxHeight.
        if (backColor != null) {
            g.setColor(backColor);
            g.fillRect(aX, aY, aW, aH);
        }
        if (backImage != null)
            paintBackgroundImage(g, backImage, boxWidth, boxHeight,
                                 aX, aY, aW, aH, vadjust);
    }

    private void paintBackgroundImage(Graphics g, Image img,
                                      int boxWidth, int boxHeight,
                                      int x, int y, int w, int h,
                                      int vadjust) {
        int orig_iw = img.getWidth(this);
        int orig_ih = img.getHeight(this);

        if (orig_iw < 1 || orig_ih < 1)
            return;

        boolean repeat_x = 0 == (this.css.background_params & 1);
        boolean repeat_y = 0 == (this.css.background_params & 2);

        // Images with a side under the threshold are not painted while background_params is zero;
        // pre-tiling sets bit 8, so their tiled replacement is painted instead. A single pixel is
        // not pre-tiled and takes the path below.
        if ((orig_iw < tileOptThreshold || orig_ih < tileOptThreshold)
            && this.css.background_params == 0 && (orig_iw > 1 || orig_ih > 1)) {
            return;
        }

        // A repeating 1x1 image is stretched over the whole area in one draw call instead of being
        // tiled pixel by pixel.
        if (orig_iw == 1 && orig_ih == 1 && repeat_x && repeat_y) {
            // just a pixel of background color
            g.drawImage(img, x, y, x + w, y + h, 0, 0, 1, 1, this);
            return;
        }

        int iw = orig_iw;
        int ih = orig_ih;

        int zoom = cssLayout.getLayoutZoom();
        // Zoom is in 1/256 units, so 256 means 100%. If the smaller side would fall under 64
        // pixels, the zoom is raised to make that side exactly 64: for iw 16, z becomes 16384/16 =
        // 1024, giving 64.
        if (zoom != 256) {
            int z = zoom;
            // keep the smaller side of the zoomed tile at 64 pixels or more
            if (ih > iw) {
                if (iw * z >> 8 < 64) {
                    z = (256 << 6) / iw;
                }
            } else {
                if (ih * z >> 8 < 64) {
                    z = (256 << 6) / ih;
                }
            }
            iw = (iw * z) >> 8;
            ih = (ih * z) >> 8;
        }

        // use viewPort as bwidth/height when attachment is fixed
        int widthForCalcs = boxWidth;
        int heightForCalcs = boxHeight;
        // Bit 4 marks a fixed attachment: position is computed against the pane size, and tiles
        // are later offset by the box's absolute position and the scroll.
        if ((this.css.background_params & 4) != 0) {
            widthForCalcs = cssLayout.docPane.getPaneWidth();
            heightForCalcs = cssLayout.docPane.getPaneHeight();
        }

        int topLeftX = 0;
        int topLeftY = 0;

        // Bits 0x10..0x100 select keyword positions; center is the default, then left, right, top
        // or bottom override one axis.
        if ((this.css.background_params & 0x1f0) > 0) {
            topLeftX = widthForCalcs / 2 - iw / 2;
            topLeftY = heightForCalcs / 2 - ih / 2;
            if ((this.css.background_params & 0x100) > 0)
                topLeftX = 0;
            if ((this.css.background_params & 0x10) > 0)
                topLeftX = widthForCalcs - iw;
            if ((this.css.background_params & 0x40) > 0)
                topLeftY = 0;
            if ((this.css.background_params & 0x80) > 0)
                topLeftY = heightForCalcs - ih;
        } else {
            // Bits 0x200 and 0x400 carry an explicit x or y position. Percentage flags scale the
            // free space, e.g. box 200, image 50, 50% gives (150*50)/100 = 75.
            if ((this.css.background_params & 0x200) > 0) {
                if ((this.css.percentage_flag & 1) > 0)
                    topLeftX = ((widthForCalcs - iw) * this.css.background_position_x) / 100;
                else topLeftX = this.css.background_position_x;
            }
            if ((this.css.background_params & 0x400) > 0) {
                if ((this.css.percentage_flag & 2) > 0)
                    topLeftY = ((heightForCalcs - ih) * this.css.background_position_y) / 100;
                else topLeftY = this.css.background_position_y;
            }
        }

        // The clipped copy keeps tiles inside the box; it is disposed once tiling ends.
        Graphics gg = g.create(0, 0, boxWidth, boxHeight);
        int widthToPaint = 0;
        int heightToPaint = 0;

        if ((this.css.background_params & 4) != 0) {
            int scrollX = 0;
            int scrollY = 0;
            if (cssLayout != null && cssLayout.docPane != null) {
                scrollX = cssLayout.docPane.getScrollX();
                scrollY = cssLayout.docPane.getScrollY();
            }

            // The start point is set to minus the scroll, so after findAbsolutePosition it holds
            // the box's document position relative to the viewport; subtracting it pins the image
            // to the viewport.
            cachedPoint.x = -scrollX;
            cachedPoint.y = -scrollY - vadjust;
            findAbsolutePosition(cachedPoint);
            topLeftX -= cachedPoint.x;
            topLeftY -= cachedPoint.y;

            widthToPaint = cssLayout.docPane.getDocWidth();
            heightToPaint = cssLayout.docPane.getDocHeight();
        } else {

            widthToPaint = boxWidth;
            heightToPaint = boxHeight;
        }

        int tilingY = topLeftY;
        int tilingX = topLeftX;
        // The first tile starts one image width before the position modulo iw, so the area left of
        // the position is covered as well. For position 30 and iw 20 it starts at -10.
        if (repeat_x)
            tilingX = topLeftX % iw - iw;
        if (repeat_y)
            tilingY = topLeftY % ih - ih;

        while (tilingY < heightToPaint) {
            for (int tx = tilingX; tx < widthToPaint; tx += iw) {
                if (zoom != 256)
                    gg.drawImage(img, tx, tilingY, iw, ih, this);
                else
                    gg.drawImage(img, tx, tilingY, this);
                // A non-repeating axis draws a single tile.
                if (!repeat_x)
                    break;
            }

            tilingY += ih;
            if (!repeat_y)
                break;
        }

        gg.dispose();
    }

    void loadBackgroundImage(DDocument doc) {
        // On entry background_image holds the URL string; it is then replaced by the loaded Image,
        // or by null on failure.
        String loc = (String)this.css.background_image;
        String url = doc.resolveUrl(loc);
        Image img = doc.getPilot().objectPool.loadImage(url);
        this.css.background_image = img;

        if (img == null)
            return;

        // An image that is already fully prepared will send no more updates, so completion is
        // handled here directly.
        if (ThePilot.prepareImage(img, this))
            imageUpdate(img, ImageObserver.ALLBITS, 0, 0, -1, -1);
    }

    /**
     * <code>imageUpdate()</code> is called when the flags of the image encoded in
     * <code>info</code> are changed.
     *
     *<ul>
     *<li>{@link ImageObserver#ABORT} or {@link ImageObserver#ERROR} means
     *    that loading the image failed; the background image is dropped.
     *<li>{@link ImageObserver#FRAMEBITS} notifies us that another frame of
     *    an animation is complete.
     *<li>{@link ImageObserver#ALLBITS} notifies us that {@linkplain
     *    #pretileImage pre-tiling} the image might be a good idea since
     *    the image has been completely loaded.
     *</ul>
     *
     * @param img the image being observed
     * @param info ImageObserver information flags
     */
    public boolean imageUpdate(Image img, int info,
                               int x, int y, int w, int h) {

        if (cssLayout == null || cssLayout.docPane == null)
            return false;

        // An error, or an image that is no longer this box's background, stops updates; the
        // background is dropped and repainted.
        if ((info&(ImageObserver.ABORT|ImageObserver.ERROR)) != 0
            || this.css.background_image != img) {

            if (this.css != null) {
                // image loading abort or error
                this.css.background_image = null;
                reqRepaint();
            }
            return false;
        }


        boolean all = (info&ImageObserver.ALLBITS) != 0;
        boolean frame = (info&ImageObserver.FRAMEBITS) != 0;
        if (!all && !frame) {
            // Image is not complete yet; keep receiving updates.
            return true;
        }

        boolean pretiled = false;
        if (cssLayout != null && cssLayout.docPane != null) {
            if (this.css != null)
                pretiled = pretileImage(img);

            if (!pretiled) {
                // update/refresh image/box
                reqRepaint();
            }
        }

        // Updates continue only for animations while no pre-tiled copy has replaced the original.
        return frame && cssLayout.doImageAnimation && !pretiled
            && this.css.background_image != null;
    }

    /**
     * Try to pre-tile the image.
     *
     * <p><code>pretileImage()</code> checks whether <code>img</code> is a good
     * candidate for pre-tiling. If so, it starts off pre-tiling it; with
     * transparent tiling this happens asynchronously and a repaint is
     * requested once the tiled image is ready. If the image is not a good
     * candidate for pre-tiling, nothing is done.
     *
     * @return <code>true</code> iff the image is being transformed to a
     *   pre-tiled image; otherwise <code>false</code>
     */
    private boolean pretileImage(Image img) {
        // Get image width and height
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);

        // Not a real image
        if (iw <= 0 || ih <= 0)
            return false;

        // A single pixel is only a plain background color.
        // Pre-tiling is quite useless in this case.
        if (iw == 1 && ih == 1)
            return false;

        // If image size is above threshold, no pre-tiling is done.
        // Note that tileOptThreshold might be zero, and then there is no
        // pre-tiling at all.
        if (iw >= tileOptThreshold && ih >= tileOptThreshold)
            return false;

        // Calculate how many times we should duplicate the image horizontally
        int countx;
        // Repeats along an axis only when the image is smaller than tileOptMaxSize there and that
        // axis repeats (bit clear). For iw 10: (64+9)/10 = 7 copies, 70 pixels wide.
        if (iw<tileOptMaxSize
            && (this.css.background_params&1)==0)
            countx = (tileOptMaxSize + iw - 1) / iw; // round up
        else
            countx = 1;

        // Calculate how many times we should duplicate the image vertically
        int county;
        if (ih<tileOptMaxSize
            && (this.css.background_params&2)==0)
            county = (tileOptMaxSize + ih - 1) / ih; // round up
        else
            county = 1;

        // If it wouldn't grow, just return
        if (countx == 1 && county == 1)
            return false;

        if (useTransparentTiling) {
            // Grab the pixels and tile them once grabbing has finished;
            // on failure the background image is dropped.
            PixelGrabber pg = new PixelGrabber(img, 0, 0, iw, ih, false) {
                public void abortGrabbing() {
                    super.abortGrabbing();
                    transparentTilingImpl(null, null, iw, ih,
                                          countx, county);
                }
                public void imageComplete(int status) {
                    super.imageComplete(status);
                    if (status != ImageConsumer.IMAGEERROR
                        && status != ImageConsumer.IMAGEABORTED) {
                        transparentTilingImpl(getPixels(), getColorModel(),
                                              iw, ih, countx, county);
                    }
                    else
                        transparentTilingImpl(null, null, iw, ih,
                                              countx, county);
                }
            };
            pg.startGrabbing();
            return true;
        }

        // calculate size of the tiled image
        int tw = countx * iw;
        int th = county * ih;

        // allocate new image
        Image tiled = cssLayout.docPane.createImage(tw, th);
        Graphics g = tiled.getGraphics();

        // tile the original image on the new
        try {
            for (int y = 0; y < county; y++)
                for (int x = 0; x < countx; x++)
                    g.drawImage(img, x * iw, y * ih, null);
        } finally {
            g.dispose();
        }

        // mark the background as pre-tiled and use the tiled image
        this.css.background_params |= 8;
        this.css.background_image = tiled;

        reqRepaint();
        return true;
    }

    /**
     * Builds a tiled copy of the grabbed pixels, keeping the source's byte or int format and its
     * color model so transparency is preserved.
     */
    void transparentTilingImpl(Object pixels, ColorModel cm, int iw, int ih,
                               int countx, int county) {
        // A failed or aborted grab drops the background image rather than leaving a half-built
        // one, then repaints without it.
        if (pixels == null || cm == null) {
            this.css.background_image = null;
            reqRepaint();
            return;
        }

        int tiledWidth = iw*countx;
        int tiledHeight = ih*county;
        int tiledSize = tiledWidth*tiledHeight;

        Object tiledPixels;
        if (pixels instanceof byte[])
            tiledPixels = new byte[tiledSize];
        else
            tiledPixels = new int[tiledSize];

        // Copy the basic pattern to tiledPixels, repeating each row
        // horizontally
        for (int i=0; i!=ih; ++i) {
            // Places one source row at the start of its tiled row; tileBlock then repeats it
            // countx times across the row. Assumes the grabbed pixels have scan width iw.
            System.arraycopy(pixels, iw*i, tiledPixels, tiledWidth*i, iw);
            tileBlock(tiledPixels, tiledWidth*i, iw, countx);
        }

        // Copy the pattern rows until the image has been filled vertically
        tileBlock(tiledPixels, 0, ih*tiledWidth, county);

        // Create a source out of the pixel array
        MemoryImageSource ip;
        if (pixels instanceof byte[]) {
            ip = new MemoryImageSource(tiledWidth, tiledHeight, cm,
                                       (byte[])tiledPixels, 0, tiledWidth);
        } else {
            ip = new MemoryImageSource(tiledWidth, tiledHeight, cm,
                                       (int[])tiledPixels, 0, tiledWidth);
        }

        // Create a full image out of the source
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image tiled = toolkit.createImage(ip);

        // Flag 8 marks the background as pre-tiled, and the new image replaces the original; these
        // are the same steps as the opaque path.
        this.css.background_params |= 8;
        this.css.background_image = tiled;
        reqRepaint();
    }

    /**
     * Fills count consecutive blocks of width elements starting at offset by repeating the first
     * block, which must already be in place.
     */
    private static void tileBlock(Object array, int offset, int width,
                                  int count) {
        int n = 1;
        // Doubles the copied run each pass, so count blocks cost about log2(count) array copies.
        // For count 5 the run grows 1, 2, 4 and the final copy adds the remaining 1 block.
        while (n*2 <= count) {
            System.arraycopy(array,
                             offset,
                             array,
                             offset+n*width,
                             n*width);
            n *= 2;
        }
        // Copies the remainder count-n blocks; when count is an exact power of two this length is
        // zero. Assumes count is at least 1.
        System.arraycopy(array,
                         offset,
                         array,
                         offset+n*width,
                         (count-n)*width);
    }

    /**
     * Paints borders of the CSS box.
     */
    protected void paintBorders(Graphics g, Rectangle r,
                                int x, int y, int w, int h,
                                boolean isTop, boolean isBottom,
                                boolean isLeft, boolean isRight) {

        if (isTop && y+this.css.border_top_width > r.y
            && y < r.y+r.height) {

            Color c = this.css.border_top_color;
            // Styles 154 and 155 without their own color take the nearest background color up the
            // ancestors, falling back to the text color. The resolved color is stored, so this
            // lookup runs only once.
            if (c == null && (this.css.border_top_style == 154 ||
                        this.css.border_top_style == 155)) {
                CSSBox b = this;
                while (b != null && c == null) {
                    c = b.css.background_color;
                    b = b.parentBox;
                }
            }

            if (c == null)
                c = this.css.color;

            // remember the color that was used for the border
            this.css.border_top_color = c;

            if (c == CSSAttribs.COLOR_TRANSPARENT) {
                // transparent border is not drawn
            } else {
                if (this.css.border_top_style == 148
                    || this.css.border_top_style
                           == 149) {
                    g.setColor(c);
                    CSSUtil.drawStyledLine(g, x, y, x + w - 1, y,
                                           this.css.border_top_style,
                                           this.css.border_top_width);

                } else {
                    // primitive 3D without any gradient or real rasterization
                    if (this.css.border_top_style == 154)
                        c = makeDark(c);
                    else if (this.css.border_top_style == 155)
                        c = makeBright(c);
                    g.setColor(c);
                    for (int i = 0; i < this.css.border_top_width; i++) {
                        g.drawLine(x, y + i, x + w - 1, y + i);
                    }
                }
            }
        }

        if (isBottom && y + h > r.y && y + h - this.css.border_bottom_width <
                r.y + r.height) {
            Color c = this.css.border_bottom_color;
            if (c == null && (this.css.border_bottom_style == 154 ||
                        this.css.border_bottom_style == 155)) {
                CSSBox b = this;
                while (b != null && c == null) {
                    c = b.css.background_color;
                    b = b.parentBox;
                }
            }

            if (c == null)
                c = this.css.color;

            this.css.border_bottom_color = c;
            if (c == CSSAttribs.COLOR_TRANSPARENT) {
                // see border-top
            } else {
                if (this.css.border_bottom_style == 148
                    || this.css.border_bottom_style
                           == 149) {
                    g.setColor(c);
                    CSSUtil.drawStyledLine(g, x, y + h - this.css.border_bottom_width, x + w - 1, y +
                            h - this.css.border_bottom_width, this.css.border_bottom_style, this.css.border_bottom_width);
                } else {
                    // primitive 3D without any gradient or real rasterization
                    if (this.css.border_bottom_style == 154)
                        c = makeBright(c);
                    else if (this.css.border_bottom_style == 155)
                        c = makeDark(c);
                    g.setColor(c);
                    for (int i = this.css.border_bottom_width; i > 0; i--)
                        g.drawLine(x, y + h - i, x + w - 1, y + h - i);
                }
            }
        }

        if (isLeft) {
            Color c = this.css.border_left_color;
            if (c == null && (this.css.border_left_style == 154 ||
                        this.css.border_left_style == 155)) {
                CSSBox b = this;
                while (b != null && c == null) {
                    c = b.css.background_color;
                    b = b.parentBox;
                }
            }

            if (c == null)
                c = this.css.color;

            this.css.border_left_color = c;
            if (c == CSSAttribs.COLOR_TRANSPARENT) {
                // see border-top
            } else {
                if (this.css.border_left_style == 148
                    || this.css.border_left_style
                           == 149) {
                    g.setColor(c);
                    CSSUtil.drawStyledLine(g, x, y, x, y + h - 1, this.css.border_left_style, this.css.border_left_width);
                } else {

                    if (this.css.border_left_style == 154)
                        c = makeDark(c);
                    else if (this.css.border_left_style == 155)
                        c = makeBright(c);
                    g.setColor(c);
                    int n = this.css.border_left_width;
                    int y1 = y;
                    int y2 = y+h;
                    // optimization, dont paint pixels which are not visible
                    if (y1 < r.y-n)
                        y1 = r.y-n;
                    if (y2 > r.y+r.height+n)
                        y2 = r.y+r.height+n;

                    // slope of the corners joining the top and bottom
                    // borders, in 16.16 fixed point
                    int v1 = 0, v2 = 0,
                        dv1 = 0, dv2 = 0;
                    // The corner slope is border width over side width in 16.16 fixed point, so
                    // each column is shortened by a growing amount and meets the top and bottom
                    // borders at a diagonal.
                    if (isTop)
                        dv1 = (this.css.border_top_width<<16) / n;
                    if (isBottom)
                        dv2 = (this.css.border_bottom_width<<16) / n;
                    for (int i = 0; i < n; i++) {
                        g.drawLine(x+i, y1+(v1>>16), x+i, y2-(v2>>16)-1);
                        v1+=dv1;
                        v2+=dv2;
                    }
                }
            }

        }

        if (isRight) {
            Color c = this.css.border_right_color;
            if (c == null && (this.css.border_right_style == 154 ||
                        this.css.border_right_style == 155)) {
                CSSBox b = this;
                while (b != null && c == null) {
                    c = b.css.background_color;
                    b = b.parentBox;
                }
            }

            if (c == null)
                c = this.css.color;

            this.css.border_right_color = c;
            if (c == CSSAttribs.COLOR_TRANSPARENT) {
                // see border-top
            } else {
                if (this.css.border_right_style == 148
                    || this.css.border_right_style
                           == 149) {
                    g.setColor(c);

                    CSSUtil.drawStyledLine(g, x + w - 1 - this.css.border_right_width, y, x + w - 1 - this.css.border_right_width, y
                            + h - 1, this.css.border_right_style, this.css.border_right_width);
                } else {
                    if (this.css.border_right_style == 154)
                        c = makeBright(c);
                    else if (this.css.border_right_style == 155)
                        c = makeDark(c);
                    g.setColor(c);
                    int n = this.css.border_right_width;
                    int y1 = y;
                    int y2 = y+h;
                    // optimization - see left border
                    if (y1 < r.y-n)
                        y1 = r.y-n;
                    if (y2 > r.y+r.height+n)
                        y2 = r.y+r.height+n;
                    int v1 = 0, v2 = 0,
                        dv1 = 0, dv2 = 0;
                    if (isTop)
                        dv1 = (this.css.border_top_width<<16) / n;
                    if (isBottom)
                        dv2 = (this.css.border_bottom_width<<16) / n;
                    for (int i = 0; i < n; i++) {
                        g.drawLine(x+w-i-1, y1+(v1>>16), x+w-i-1, y2-(v2>>16)-1);
                        v1+=dv1; v2+=dv2;
                    }
                }
            }
        }
    }

    private final Color makeDark(Color c) {
        // Black and white both map to gray, since darker() would leave black unchanged.
        if (c.equals(Color.black))
            return Color.gray;
        else if (c.equals(Color.white))
            return Color.gray;
        return c.darker();
    }

    private final Color makeBright(Color c) {
        int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
        if (r == 0 && g == 0 && b == 0)
            return Color.lightGray;
        if (r == 255 && g == 255 && b == 255)
            return Color.lightGray;

        // scale each channel by 1.5
        int rr = (r << 1) + r >> 1;
        int gg = (g << 1) + g >> 1;
        int bb = (b << 1) + b >> 1;
        if (rr > 255)
            rr = 255;
        if (gg > 255)
            gg = 255;
        if (bb > 255)
            bb = 255;
        // Where scaling changes nothing (all channels 0 or 255), zero channels are lifted to 128,
        // and blue to 255 when red and green are already full.
        if (rr == r && gg == g && bb == b) {
            // scaling changed nothing; lift zero channels instead
            if (bb == 0) {
                bb += 128;
                if (rr == 255 && gg == 255)
                    bb += 127;
            }
            if (rr == 0)
                rr += 128;
            if (gg == 0)
                gg += 128;
        }
        return new Color(rr, gg, bb);
    }

    /**
     * Packs three values into one long as lineHeight:descent:ascent, 16 bits each. Values outside
     * the short range are truncated, e.g. an ascent of 70000 unwraps as 4464.
     */
    static long wrapDescentAscent(int aDescent, int aAscent, int aLineHeight) {
        // limited only to shorts!!!
        return ((long)(aLineHeight & 0xffff) << 32) |
                ((long)(aDescent & 0xffff) << 16) | (aAscent & 0xffff);
    }

    static int unwrapDescent(long aDawrap) {
        // Sign-extends the 16-bit descent packed by wrapDescentAscent: the shift pair turns 0xfffe
        // back into -2. The mask binds after the shift, so bits above 16 are dropped before sign
        // extension.
        int val = 0xffff & (int)aDawrap >> 16;
        val <<= 16;
        val >>= 16;
        return val;
    }

    static int unwrapAscent(long aDawrap) {
        // Low 16 bits hold the ascent; the shift pair restores its sign, so 0xffff unwraps to -1.
        int val = 0xffff & (int)aDawrap;
        val <<= 16;
        val >>= 16;
        return val;
    }

    static int unwrapLineHeight(long aDawrap) {
        // Bits 32..47 hold the line height; shifting the long first keeps them, then the 16-bit
        // sign extension is applied as for descent and ascent.
        int val = 0xffff & (int)(aDawrap >> 32);
        val <<= 16;
        val >>= 16;
        return val;
    }

}
