/*
 * Tests CSSMatcher's computed styles for pages parsed by TreeBuilder and Lex2. The pages combine a
 * linked sheet, style elements, style attributes and presentational attributes such as bgcolor,
 * cellpadding and font size. parse writes the linked sheet into a fresh temporary folder, parses
 * the markup as a page of that folder, and only then creates the matcher. style must therefore
 * follow parse. It computes an element's style from its parent's computed style, recursing up to
 * the root, so every call recomputes the whole ancestor chain with the same 256 argument.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSSMatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with the matcher; its fontCache also supplies the expected size for the font
     * element's size attribute.
     */
    private final StormData sdata = new StormData();
    /**
     * Replaced by each parse call, so style always uses the matcher of the most recently parsed
     * document.
     */
    private CSSMatcher matcher;

    /** Parses html as the page file page.html of a folder that also holds the sheet site.css. */
    private DDocument parse(String html, String css) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "site.css").toPath(), css.getBytes("UTF-8"));
        // The document URL names page.html in the folder so that href=site.css resolves to the
        // sheet written above; the markup itself comes from the byte stream, not from that file.
        DDocument doc = new DDocument(null, new File(dir, "page.html").toURI().toString());
        TreeBuilder b = new TreeBuilder(null, doc);
        Lex2 lex = new Lex2(b);
        // Builder and lexer refer to each other, so the lexer is attached before lexing starts.
        b.lex = lex;
        lex.setInputStream(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
        lex.lex();
        lex.close();
        // The matcher is created after lexing, once the tree and its style elements are complete.
        matcher = new CSSMatcher(sdata, doc);
        return doc;
    }

    /** The style of the element with the given id, its ancestors' styles computed first. */
    private CSSAttribs style(DDocument doc, String id) {
        return style((DElement)doc.getElementById(id));
    }

    private CSSAttribs style(DElement e) {
        DNode p = e.getParentDNode();
        // Recursion ends at the root element, which gets a null parent style; for h1 in body in
        // html, html is computed first, then body, then h1.
        return matcher.getStyle(e, p instanceof DElement ? style((DElement)p) : null, 256);
    }

    @Test
    public void computedStylesOfAPage() throws Exception {
        DDocument doc = parse("<html><head><link rel=stylesheet href=site.css>"
            + "<style>h1 { color: #f00; font-size: 30px } p#first { color: blue }"
            + " p.note { color: green; margin-top: 1em } p { color: gray }"
            + " td.y { background: yellow }</style></head><body>"
            + "<h1 id=h>Title</h1><p id=plain>a</p><p id=cls class=note>b</p>"
            + "<p id=first class=note>c</p>"
            + "<div id=gone style='display: none'>d</div>"
            + "<table cellpadding=6><tr><td id=cell bgcolor=#00ff00 style='padding-left: 3px'>e"
            + "<td id=cell2 class=y bgcolor=red>f</table>"
            + "<font id=f size=5 color=navy>g</font><center id=c>h</center></body></html>",
            "p { margin: 5px 7px 9px } p.note { margin-bottom: 2px }");
        // Color and size come from the style element; the bold bit is asserted although no rule
        // sets it.
        CSSAttribs h1 = style(doc, "h");
        assertEquals(30, h1.font_size);
        assertEquals(Color.red, h1.color);
        assertEquals(Font.BOLD, h1.font_style & Font.BOLD);
        assertEquals(41, h1.display);

        CSSAttribs p = style(doc, "plain");
        // The three-value shorthand 5px 7px 9px gives a left margin equal to the right, hence 5 7
        // 9 7.
        assertEquals("margins from the linked sheet", "5 7 9 7", p.margin_top + " "
            + p.margin_right + " " + p.margin_bottom + " " + p.margin_left);
        assertEquals(Color.gray, p.color);
        CSSAttribs cls = style(doc, "cls");
        // Both the class rule (green) and the type rule (gray) match; the class rule wins.
        assertEquals("class beats type", new Color(0, 128, 0), cls.color);
        // margin-top 1em resolves to the element's own font size.
        assertEquals(cls.font_size, cls.margin_top);
        // The linked sheet's p.note rule replaces the 9px bottom of its p rule, while the page's
        // p.note still sets the top.
        assertEquals(2, cls.margin_bottom);
        // This paragraph also has class note, so the id rule's blue beats green.
        assertEquals("id beats class and type", Color.blue, style(doc, "first").color);

        assertEquals(8, style(doc, "gone").display);

        CSSAttribs cell = style(doc, "cell");
        assertEquals(54, cell.display);
        // cellpadding=6 on the table sets all four paddings, and the cell's style attribute
        // replaces only the left one with 3.
        assertEquals("6 6 6 3", cell.padding_top + " " + cell.padding_right + " "
            + cell.padding_bottom + " " + cell.padding_left);
        assertEquals(Color.green, cell.background_color);
        CSSAttribs cell2 = style(doc, "cell2");
        // The second cell has no style attribute, so it keeps the table's 6.
        assertEquals(6, cell2.padding_left);
        assertEquals("the page's sheet beats bgcolor", Color.yellow, cell2.background_color);

        CSSAttribs f = style(doc, "f");
        assertEquals(new Color(0, 0, 128), f.color);
        assertEquals(sdata.fontCache.getFontSizeAbs(5, 256), f.font_size);
        assertEquals(4, style(doc, "c").text_align);
    }

    @Test
    public void shorthandsImportanceAndUnsupportedSelectors() throws Exception {
        // The rule inside @media print would make the color red and must not apply.
        DDocument doc = parse("<style>@media print { #s { color: red } }"
            + " #s { border: 2px dashed red; background: url(i.png) no-repeat right top;"
            + " font: italic bold 12px/150% serif; color: blue }"
            + " div > span { margin: 1px 2px 3px !important } span[title], span:first-line"
            + " { color: red } span { color: green !important }</style>"
            + "<div><span id=s style='margin: 0; border-left-style: none'>x</span></div>", "");
        CSSAttribs s = style(doc, "s");
        // The border shorthand gives every side width 2 and the dashed style code, but the inline
        // border-left-style none brings the left width to 0.
        assertEquals("2 149 2 0", s.border_top_width + " " + s.border_top_style + " "
            + s.border_right_width + " " + s.border_left_width);
        assertEquals(Color.red, s.border_top_color);
        assertEquals("i.png", s.background_image);
        assertEquals(3 | 0x10 | 0x40, s.background_params);
        assertEquals(Font.BOLD | Font.ITALIC, s.font_style);
        assertEquals(12, s.font_size);
        // line-height 150% is kept as 150, with the percentage bit set in percentage_flag.
        assertEquals(150, s.line_height);
        assertEquals(0x200000, s.percentage_flag);
        // The !important child-selector margin beats the inline margin: 0; its three values give
        // left equal to right, 2.
        assertEquals("1 2 3 2", s.margin_top + " " + s.margin_right + " " + s.margin_bottom + " "
            + s.margin_left);
        // The red rules with attribute and pseudo-element selectors do not color the span, and the
        // !important span rule beats the id rule's blue.
        assertEquals(new Color(0, 128, 0), s.color);
    }

    @Test
    public void dynamicStyles() throws Exception {
        DDocument doc = parse("<style>a:hover { color: red } #d:active { color: lime }</style>"
            + "<a id=a href=x>a</a><div id=d>d</div><span id=s>s</span>", "");
        DElement a = (DElement)doc.getElementById("a");
        CSSAttribs normal = style(a);
        // Returns one style per dynamic state; slot 0 is the normal style passed in.
        CSSAttribs[] dyn = matcher.getDynamicStyles(a, style((DElement)a.getParentDNode()),
                                                    normal, 256);
        assertEquals(normal, dyn[0]);
        // An unvisited link without a color rule gets 0,0,0xee.
        assertEquals(new Color(0, 0, 0xee), normal.color);
        assertEquals(Color.red, dyn[1].color);
        // No :active rule matches the link, so that slot stays null.
        assertNull(dyn[2]);
        assertEquals("a focused link draws its focus", 2, dyn[4].misc & 2);
        DElement d = (DElement)doc.getElementById("d");
        dyn = matcher.getDynamicStyles(d, null, style(d), 256);
        assertNull(dyn[1]);
        // The div has only an :active rule, so its hover slot is null and its active slot is lime,
        // which equals Color.green.
        assertEquals(Color.green, dyn[2].color);
        DElement span = (DElement)doc.getElementById("s");
        // An element with no dynamic rules and no link gets no array at all.
        assertNull(matcher.getDynamicStyles(span, null, style(span), 256));
    }

    @Test
    public void aLinkToAShownLocationIsVisited() throws Exception {
        DDocument doc = parse("<style>a:visited { color: red }</style>"
            + "<a id=v href=seen.html>v</a><a id=n href=new.html>n</a>", "");
        // Reporting the resolved URL of seen.html as a shown location marks it visited; new.html
        // is never reported, so the second link keeps the unvisited color.
        new ice.browser.VisitedLinks().propertyChange(new java.beans.PropertyChangeEvent(
            this, "location", null, new java.net.URL(doc.resolveUrl("seen.html")).toString()));
        assertEquals(Color.red, style(doc, "v").color);
        assertEquals(new Color(0, 0, 0xee), style(doc, "n").color);
    }
}
