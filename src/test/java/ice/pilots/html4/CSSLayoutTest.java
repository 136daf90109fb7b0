/*
 * Loads small HTML pages from a temporary folder through a StormBase whose viewport callback
 * supplies a plain AWT Panel, then waits for the contentLoading "end" event. It lays the page's
 * CSSLayout out 300 pixels wide, paints it into a BufferedImage, and finds boxes by scanning for
 * their solid colours. Layout boxes reached through each element's hack_box are compared with
 * those pixel bounds. Work that reads the layout runs on the AWT event thread through
 * invokeAndWait, and tests that wait for images, child pages or resizes poll with short sleeps up
 * to a bound.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSSLayoutTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each coloured box uses its own colour, so find can locate it: green right float 50x30, red
     * cell 80x40, magenta 100-wide div, blue absolute box at 40,60.
     */
    private static final String PAGE = "<html><head><title>t</title></head><body>"
        + "<div style=\"float:right;width:50px;height:30px;background:#00ff00\"></div>"
        + "<h1 id=h>Heading</h1>"
        + "<p id=p>A paragraph of text that wraps, with <b>bold</b>, <i>italic</i> and"
        + " <u>underlined</u> words, long enough to take more than one line in the pane."
        + "<p><img src=\"b.png\"> an image"
        + "<ul><li>one<li>two</ul>"
        + "<table border=1><tr><td id=c bgcolor=#ff0000 width=80 height=40>x<td rowspan=2>r"
        + "<tr><td>y<tr><td colspan=2>both</table>"
        + "<div id=d style=\"width:100px;height:10px;background:#ff00ff\"></div>"
        + "<div style=\"position:absolute;left:40px;top:60px;width:30px;height:20px;"
        + "background:#0000ff\"></div></body></html>";

    private final StormBase base = new StormBase();
    /**
     * Load-end events arrive from another thread; load blocks on this queue for up to 20 seconds.
     */
    private final LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
    /**
     * The same panel is returned as the top-level container for every viewport the callback is
     * asked for.
     */
    private final Panel panel = new Panel();
    private ThePilot pilot;

    @After
    public void tearDown() {
        base.dispose();
    }

    private void load() throws Exception {
        load(PAGE);
    }

    private void load(String page) throws Exception {
        // Every load writes a 20x10 PNG filled with 0x0000c0, the colour imagePixelsAppear looks
        // for.
        BufferedImage png = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics g = png.getGraphics();
        g.setColor(new java.awt.Color(0x0000c0));
        g.fillRect(0, 0, 20, 10);
        ImageIO.write(png, "png", tmp.newFile("b.png"));
        File f = tmp.newFile("p.html");
        // Written as ISO-8859-1 bytes; the pages are ASCII.
        Files.write(f.toPath(), page.getBytes("ISO-8859-1"));
        base.setViewportCallback(new ViewportCallback() {
            public void init(StormBase b) {
            }

            public Container createTopLevelContainer(Viewport vp) {
                return panel;
            }

            public void disposeTopLevelContainer(Viewport vp) {
            }

            public void processViewportMessage(Viewport vp, String n, Object a, Object v) {
            }
        });
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName() == "contentLoading" && e.getNewValue() == "end")
                ends.add(e);
        }, null);
        // "main" is the viewport name later passed to findViewportByName.
        base.renderContent(f.toURI().toURL().toString(), null, "main");
        assertNotNull("load did not end", ends.poll(20, TimeUnit.SECONDS));
        pilot = (ThePilot)base.findViewportByName("main").getPilot();
        // An empty task flushes work that loading queued on the event thread before the test reads
        // the layout.
        EventQueue.invokeAndWait(() -> { });
    }

    /** Lays the page out 300 wide and paints it. */
    private BufferedImage paint() throws Exception {
        BufferedImage[] img = new BufferedImage[1];
        // An array because the lambda cannot assign a local.
        EventQueue.invokeAndWait(() -> img[0] = paintNow());
        return img[0];
    }

    /**
     * The same on the event thread, where the boxes read next are those just painted (an image
     * that arrives later lays the page out again, on this thread).
     */
    private BufferedImage paintNow() {
        CSSLayout l = pilot.getCSSLayout();
        l.layout(300, 400);
        // The image is sized to the layout's own width and height, so page coordinates equal pixel
        // coordinates.
        BufferedImage img = new BufferedImage(l.getWidth(), l.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setClip(0, 0, l.getWidth(), l.getHeight());
        l.paint(g);
        g.dispose();
        return img;
    }

    /** Bounds of the pixels of the colour inside r (all of img when r is null). */
    private static Rectangle find(BufferedImage img, int rgb, Rectangle r) {
        if (r == null)
            r = new Rectangle(0, 0, img.getWidth(), img.getHeight());
        Rectangle found = null;
        // Alpha is masked off before comparing; bounds grow by union, and the result is null if
        // the colour never appears.
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    if (found == null)
                        found = new Rectangle(x, y, 1, 1);
                    else
                        found.add(new Rectangle(x, y, 1, 1));
                }
        return found;
    }

    private Rectangle boxOf(String id) {
        Rectangle r = new Rectangle();
        ((DElement)pilot.getDDocument().getElementById(id)).hack_box.findBoundingBox(r);
        return r;
    }

    private ScrollBox scrollBox(String id) {
        return (ScrollBox)((DElement)pilot.getDDocument().getElementById(id)).hack_box;
    }

    @Test
    public void headingTextIsBiggerThanParagraphText() throws Exception {
        load();
        EventQueue.invokeAndWait(() -> {
            BufferedImage img = paintNow();
            BlockBox p = (BlockBox)((DElement)pilot.getDDocument().getElementById("p")).hack_box;
            // The message expects sizeLines above 3, the wrapped paragraph.
            assertTrue("the paragraph wraps", p.sizeLines > 3);
            Rectangle firstLine = boxOf("p");
            // Limits the paragraph's box to lines[2] so the scan sees only its first line; black
            // glyphs of the heading must be more than 5 pixels taller.
            firstLine.height = p.lines[2];
            assertTrue(find(img, 0, boxOf("h")).height > find(img, 0, firstLine).height + 5);
        });
    }

    @Test
    public void fontCacheTakesAnOddMappingAndATestWithoutAStyle() {
        // The property is read by the FontCache created next; zzqone joins SansSerif, and zzqtwo,
        // left without a partner, must map like the unknown zzqnone.
        System.setProperty("ice.pilots.html4.addonFontMapping", "zzqone,SansSerif,zzqtwo");
        FontCache fc = new FontCache();
        try {
            assertEquals(fc.getFontFamilyId("SansSerif"), fc.getFontFamilyId("zzqone"));
            assertEquals("the unpaired name is dropped", fc.getFontFamilyId("zzqnone"), fc.getFontFamilyId("zzqtwo"));
        } finally {
            // Cleared in finally so later FontCache instances see no mapping.
            System.clearProperty("ice.pilots.html4.addonFontMapping");
        }
        // the second search finds the font the first one cached
        for (int i = 0; i < 2; i++) {
            // Run twice so the second call is served from the cache; its size must equal
            // getFontSizeAbs for the same 3 and 256 arguments.
            java.awt.Font f = fc.getTestedFont("abc".toCharArray(), 0, 3, null);
            assertEquals(fc.getFontSizeAbs(3, 256), f.getSize());
            assertEquals(java.awt.Font.PLAIN, f.getStyle());
        }
    }

    @Test
    public void cellBackgroundIsWhereTheCellIs() throws Exception {
        load();
        EventQueue.invokeAndWait(() -> {
            BufferedImage img = paintNow();
            Rectangle c = boxOf("c");
            // The cell must be at least the width and height its attributes ask for.
            assertTrue(c.width >= 80 && c.height >= 40);
            Rectangle red = find(img, 0xff0000, null);
            // The red fill must lie inside the cell and fall short of it by at most 4 pixels in
            // each dimension.
            assertTrue(c.contains(red) && red.width >= c.width - 4 && red.height >= c.height - 4);
        });
    }

    @Test
    public void imagePixelsAppear() throws Exception {
        load();
        Rectangle r = null;
        // The image loads asynchronously; repaint every 50 ms, up to 100 times, until the blue
        // area is 20 wide.
        for (int i = 0; i < 100 && (r == null || r.width < 20); i++) {
            Thread.sleep(50);
            r = find(paint(), 0x0000c0, null);
        }
        assertEquals(new java.awt.Dimension(20, 10), r.getSize());
    }

    @Test
    public void floatRightSitsAtTheRightEdge() throws Exception {
        load();
        // 300 minus the 8-pixel margin the test expects, minus the 50 width, gives x 242; the top
        // is at 8.
        assertEquals(new Rectangle(300 - 8 - 50, 8, 50, 30), find(paint(), 0x00ff00, null));
    }

    @Test
    public void absoluteBoxIsAtItsLeftAndTop() throws Exception {
        load();
        // With no positioned ancestor, left and top are measured from the page origin.
        assertEquals(new Rectangle(40, 60, 30, 20), find(paint(), 0x0000ff, null));
    }

    @Test
    public void fixedBoxIsAtItsLeftAndTopInTheViewport() throws Exception {
        load("<p>x<div style='position:fixed;left:10px;top:100px;width:30px;height:20px;"
             + "background:#00ffff'></div>");
        // The page is not scrolled, so viewport and page coordinates agree.
        assertEquals(new Rectangle(10, 100, 30, 20), find(paint(), 0x00ffff, null));
    }

    @Test
    public void overflowAutoBlockKeepsItsHeightAndScrollsItsContent() throws Exception {
        load("<div id=s style='height:60px;overflow:auto'>1<br>2<br>3<br>4<br>5<br>6<br>7<br>8</div>");
        EventQueue.invokeAndWait(() -> {
            paintNow();
            // Eight lines exceed the 60-pixel height, so the box keeps 60 while its scrollable
            // height is larger.
            assertEquals(60, boxOf("s").height);
            assertTrue(scrollBox("s").getScrollableHeight() > 60);
        });
    }

    @Test
    public void floatInAScrollBoxIsPaintedAndHitInItsContent() throws Exception {
        load("<div id=s style='overflow:auto;width:200px;height:60px'><div id=f style='float:right;"
             + "width:40px;height:20px;background:#ff0000'></div>text</div>");
        EventQueue.invokeAndWait(() -> {
            paintNow();
            ScrollBox s = scrollBox("s");
            // Paints only the scroll box's content into its own image; the float must sit at the
            // right edge at the top.
            BufferedImage img = new BufferedImage(s.getScrollableWidth(), s.getScrollableHeight(),
                                                  BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            s.paintScrollable(g);
            assertEquals(new Rectangle(s.getScrollableWidth() - 40, 0, 40, 20), find(img, 0xff0000, null));
            assertEquals(((DElement)pilot.getDDocument().getElementById("f")).hack_box,
                         s.getBoxAt(s.getScrollableWidth() - 20, 10, new java.awt.Point()));
        });
    }

    @Test
    public void scrollBoxInATableCellIsAsWideAsItsContent() throws Exception {
        load("<table><tr><td><div id=s style='overflow:auto;height:50px'>some words in a cell</div>"
             + "<td><div id=t style='overflow:auto;height:50px'>x</div></table>");
        EventQueue.invokeAndWait(() -> {
            paintNow();
            // The auto-width cell must widen to its scroll box's content, so it does not overflow
            // sideways; equal scrollable heights with the one-letter cell show the text did not
            // wrap.
            assertTrue(scrollBox("s").getScrollableWidth() <= scrollBox("s").width);
            assertEquals("one line", scrollBox("t").getScrollableHeight(), scrollBox("s").getScrollableHeight());
        });
    }

    @Test
    public void iframeShowsItsSrcInAChildViewportNamedByItsNameAtItsSizeOr300By150() throws Exception {
        Files.write(tmp.newFile("c.html").toPath(), "<p>child".getBytes("ISO-8859-1"));
        // f has a name and size; g has neither, so it is expected to get 300x150.
        load("<iframe id=f name=f src=c.html width=200 height=100></iframe><iframe id=g src=c.html></iframe>");
        Component[] c = new Component[2];
        EventQueue.invokeAndWait(() -> {
            paintNow();
            for (int i = 0; i < 2; i++) {
                DElement f = (DElement)pilot.getDDocument().getElementById(i == 0 ? "f" : "g");
                c[i] = ((EmbeddedObject)pilot.objectPool.getNodePainter(f)).getPilotComponent();
            }
        });
        Viewport v = base.findViewportByName("f");
        // The viewport named by the iframe's name must use the iframe's component, placed in the
        // doc pane's first component.
        assertTrue(v.getContainer() == c[0] && c[0].getParent() == pilot.getDocPane().getComponent(0));
        assertEquals(new java.awt.Dimension(200, 100), c[0].getSize());
        assertEquals(new java.awt.Dimension(300, 150), c[1].getSize());
        // The child page loads on its own; poll until the viewport reports c.html.
        for (int i = 0; i < 100 && (v.getLocation() == null || !v.getLocation().endsWith("c.html")); i++)
            Thread.sleep(50);
        assertTrue(v.getLocation(), v.getLocation().endsWith("c.html"));
    }

    @Test
    public void zoomDoublesTheWidthOfABlock() throws Exception {
        load();
        assertEquals(100, find(paint(), 0xff00ff, null).width);
        // The test expects zoom 512 to double the 100-pixel div to 200.
        base.findViewportByName("main").setZoom(512);
        // Flushes the relayout the zoom change queued on the event thread.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(200, find(paint(), 0xff00ff, null).width);
    }

    @Test
    public void paneLaysOutForItsWidthAndScrollsWithKeys() throws Exception {
        // A real frame gives the pane an actual width, which is expected to land between 200 and
        // 300 for a 300-wide frame.
        Frame f = new Frame();
        f.add(panel);
        f.setSize(300, 120);
        f.setVisible(true);
        try {
            load();
            ice.storm.DocPane pane = pilot.getDocPane();
            CSSLayout l = pilot.getCSSLayout();
            for (int i = 0; i < 100 && l.getWidth() != pane.getPaneWidth(); i++)
                Thread.sleep(50);
            int w = l.getWidth();
            assertTrue(w > 200 && w < 300);
            f.setSize(400, 120);
            f.validate();
            // Waits until the layout follows the wider pane.
            for (int i = 0; i < 100 && l.getWidth() == w; i++)
                Thread.sleep(50);
            assertEquals(pane.getPaneWidth(), l.getWidth());
            assertTrue(l.getWidth() > 300);
            Component c = pane.getComponent(0);
            KeyEvent down = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN,
                                         KeyEvent.CHAR_UNDEFINED);
            // The key is delivered straight to the first key listener; one page down should scroll
            // by exactly the pane height.
            EventQueue.invokeAndWait(() -> c.getKeyListeners()[0].keyPressed(down));
            for (int i = 0; i < 100 && pane.getScrollY() != pane.getPaneHeight(); i++)
                Thread.sleep(50);
            assertEquals(pane.getPaneHeight(), pane.getScrollY());
        } finally {
            f.dispose();
        }
    }

    @Test
    public void textAndSelectionOfThePage() throws Exception {
        load();
        EventQueue.invokeAndWait(() -> {
            paintNow();
            Html4DocumentAccess a = new Html4DocumentAccess(pilot);
            // Word 0 is "Heading"; word 2 keeps its trailing space.
            assertEquals("Heading", a.getText(Html4DocumentAccess.WORD_TYPE, 0));
            assertEquals("paragraph ", a.getText(Html4DocumentAccess.WORD_TYPE, 2));
            assertEquals("a", a.getNext(Html4DocumentAccess.CHARACTER_TYPE));
            Rectangle h = boxOf("h");
            // a point on the heading's first letter, whatever its width
            assertEquals(1, a.getIndexAtPoint(h.x + 1, h.y + h.height / 2, 0, 0));
            a.setSelection(Html4DocumentAccess.WORD_TYPE, h.x + 1, h.y + h.height / 2);
            assertEquals("Heading", a.getSelectedText());
            a.setSelection(Html4DocumentAccess.ALL, 0, 0);
            // Selecting all joins blocks with newlines and ends with the last cell's "both".
            String all = a.getSelectedText();
            assertTrue(all, all.contains("Heading\nA paragraph") && all.endsWith("both"));
            Search find = new Search(pilot.getDDocument(), pilot.getCSSLayout());
            find.setSearchText("UNDERLINED");
            // The search ignores case, and a match becomes the selection read through the document
            // access.
            assertTrue(find.findNext());
            assertEquals("underlined", a.getSelectedText());
            find.setSearchText("both");
            assertTrue("a match that ends the text", find.findNext());
            find.setSearchText("h");
            find.setSearchPosToStart();
            find.findNext();
            // Searching "h" from the start; after two forward matches, a backward search must
            // return to the first, the capital H of Heading.
            find.findNext();
            assertTrue(find.findPrevious());
            assertEquals("Find Previous after Find Next goes back a match", "H", a.getSelectedText());
        });
    }

    @Test
    public void dragPastTheLineEndOrBelowTheTextEndsAtTheNearestText() throws Exception {
        load();
        EventQueue.invokeAndWait(() -> {
            paintNow();
            Component c = pilot.getDocPane().getComponent(0);
            Rectangle h = boxOf("h");
            int y = h.y + h.height / 2;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, h.x, y, 1, false, MouseEvent.BUTTON1));
            // Dragging from the heading's left edge to its right edge selects exactly "Heading".
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, h.x + h.width - 1, y, 0, false));
            assertEquals("Heading", pilot.getCSSLayout().getSelectedText());
            CSSLayout l = pilot.getCSSLayout();
            // Dragging past the layout's right and 50 pixels below its bottom must select through
            // to the end of the text.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, l.getWidth() - 1, l.getHeight() + 50, 0, false));
            String s = l.getSelectedText();
            assertTrue(s, s.contains("Heading\nA paragraph") && s.endsWith("both"));
        });
    }

    private int lineHeight(String id) {
        // Uses lines[2] as a line's height, as the heading test does.
        return ((BlockBox)((DElement)pilot.getDDocument().getElementById(id)).hack_box).lines[2];
    }

    @Test
    public void subscriptGrowsItsLineAndALineOfTopOrBottomTextStartsAtItsBaseline() throws Exception {
        // a has plain text, b text followed by a subscript, c only a subscript.
        load("<p id=a>x<p id=b>x<span style='vertical-align:sub'>x</span><p id=c><span style='vertical-align:sub'>x</span>");
        EventQueue.invokeAndWait(() -> {
            paintNow();
            assertTrue(lineHeight("b") > lineHeight("a"));
            assertEquals(lineHeight("a"), lineHeight("c"));
        });
        // Both align values 16 and 17 go straight into treatInlineBox; the line height must come
        // back as 16 and the baseline must stay between 0 and 16.
        for (int align = 16; align <= 17; align++) {
            LineBox l = new LineBox();
            l.treatInlineBox(CSSBox.wrapDescentAscent(4, 12, 16), 1, align);
            l.doneLine();
            assertEquals(16, CSSBox.unwrapLineHeight(l.getLineParameters()));
            assertTrue(l.getNormalizedBaseline() >= 0 && l.getNormalizedBaseline() <= 16);
        }
    }

    @Test
    public void onePixelBackgroundImageFillsItsBox() throws Exception {
        BufferedImage px = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        px.setRGB(0, 0, 0x00c000);
        ImageIO.write(px, "png", tmp.newFile("px.png"));
        load("<div id=d style='width:50px;height:20px;background-image:url(px.png)'></div>");
        Rectangle r = null;
        for (int i = 0; i < 40 && r == null; i++) {
            Thread.sleep(50);
            r = find(paint(), 0x00c000, null);
        }
        // The one-pixel image must cover exactly the div's 50x20 box.
        assertEquals(boxOf("d"), r);
    }

    @Test
    public void focusOutlineOfAControlIsWhereTheControlIsOnATallLine() throws Exception {
        load("<p><span style='font-size:60px'>Big</span><input id=i size=1>");
        EventQueue.invokeAndWait(() -> {
            paintNow();
            DElement e = (DElement)pilot.getDDocument().getElementById("i");
            ((InlineBox)e.hack_box).applyDynamicStyle(21);
            BufferedImage img = paintNow();
            Component c = ((FormControl)pilot.objectPool.getNodePainter(e)).panel;
            // Scans for black in the control's column; the outline must start and end with the
            // control even though the 60-pixel text makes the line taller.
            Rectangle outline = find(img, 0, new Rectangle(c.getX(), 0, c.getWidth(), img.getHeight()));
            assertEquals(c.getY(), outline.y);
            assertEquals(c.getHeight(), outline.height);
        });
    }

    @Test
    public void absoluteBoxWithABottomEndsThatFarAboveThePageEnd() throws Exception {
        load("<div style='height:100px'></div><div style='position:absolute;bottom:10px;left:0;width:30px;"
             + "height:20px;background:#0000ff'></div><div style='position:absolute;bottom:40px;left:50px;"
             + "width:30px;background:#00ffff'><div style='height:20px'></div></div>");
        BufferedImage img = paint();
        int h = pilot.getCSSLayout().getHeight();
        // bottom 10 with height 20 puts the top at h - 30; the second box's auto height is 20 from
        // its child, so bottom 40 puts its top at h - 60.
        assertEquals(new Rectangle(0, h - 30, 30, 20), find(img, 0x0000ff, null));
        assertEquals("an auto height", new Rectangle(50, h - 60, 30, 20), find(img, 0x00ffff, null));
    }
}
