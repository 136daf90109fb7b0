/*
 * Matches parsed CSS rules against document elements and folds the winning declarations into a new
 * CSSAttribs for each element and state. getStyle and getDynamicStyles call compute. compute calls
 * candidates, which first calls refresh so the rule index reflects the document's current mutation
 * count, and then filters the rules with matches. Presentational attributes and the style
 * attribute are turned into synthetic rules with their own origin numbers, so one sort orders the
 * whole cascade. The parsed default sheet is static and shared by every instance, while the rule
 * index and the cache of fetched linked sheets belong to one matcher. Callers must pass the
 * parent's computed style because font size and inherited fields start from it.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cascade: computes the style of each element from the default style sheet (the resource
 * default.css), the presentational attributes, the page's STYLE elements and LINKed style sheets,
 * and the style attribute. The page's sheets are collected again when the document has changed.
 * The layout calls {@link #getStyle} for each element, parent first, and {@link #getDynamicStyles}
 * for the styles it switches to on :hover, :active and :focus.
 */
class CSSMatcher {
    /**
     * Tag and attribute ids are looked up once, so the matching and hint code compares ints
     * instead of names.
     */
    private static final int A = Names.tagId("a"), BUTTON = Names.tagId("button"),
        FONT = Names.tagId("font"), IMG = Names.tagId("img"), INPUT = Names.tagId("input"),
        LINK = Names.tagId("link"), SELECT = Names.tagId("select"),
        STYLE = Names.tagId("style"), TABLE = Names.tagId("table"), TD = Names.tagId("td"),
        TEXTAREA = Names.tagId("textarea"), TH = Names.tagId("th"), TR = Names.tagId("tr");
    private static final int ALIGN = Names.attrId("align"), BGCOLOR = Names.attrId("bgcolor"),
        BORDER = Names.attrId("border"), CELLPADDING = Names.attrId("cellpadding"),
        CELLSPACING = Names.attrId("cellspacing"), CLASS = Names.attrId("class"),
        COLOR = Names.attrId("color"), FACE = Names.attrId("face"),
        HEIGHT = Names.attrId("height"), HREF = Names.attrId("href"), ID = Names.attrId("id"),
        MEDIA = Names.attrId("media"), REL = Names.attrId("rel"), SIZE = Names.attrId("size"),
        STYLE_ATTR = Names.attrId("style"), TYPE = Names.attrId("type"),
        VALIGN = Names.attrId("valign"), WIDTH = Names.attrId("width");
    /** Tags whose align attribute aligns their text. */
    private static final String TEXT_ALIGN_TAGS =
        " caption div h1 h2 h3 h4 h5 h6 p td th tr thead tbody tfoot col colgroup ";
    /** Tags whose align attribute floats or aligns them as objects. */
    private static final String OBJECT_TAGS = " img object applet iframe ";
    /** Tags whose width and height attributes size them. */
    private static final String SIZED_TAGS = OBJECT_TAGS + "table tr td th hr col colgroup ";

    /**
     * Rules of the resource default.css, parsed with origin 0 on the first refresh of any matcher
     * and then reused by every instance.
     */
    private static ArrayList<CSSRule> defaultRules;

    private final StormData sdata;
    private final DDocument doc;
    /**
     * Document mutation count at the last collection; -1 makes the first refresh collect the
     * page's sheets.
     */
    private int mutation = -1;
    /** Rules by the tag id of their subject, 0 for the rules that name no tag. */
    private final HashMap<Integer, ArrayList<CSSRule>> rulesByTag = new HashMap<>();
    /**
     * Text of each fetched linked sheet by resolved URL, kept for the matcher's lifetime; a failed
     * fetch is stored as an empty string and is not tried again.
     */
    private final HashMap<String, String> linkedSheets = new HashMap<>();

    CSSMatcher(StormData sdata, DDocument doc) {
        this.sdata = sdata;
        this.doc = doc;
    }

    /**
     * The computed style of e in its normal state. parent is the style of e's parent element,
     * null for the root. zoom is in 1/256 (256 = 100%). Each call returns a new CSSAttribs.
     */
    CSSAttribs getStyle(DElement e, CSSAttribs parent, int zoom) {
        // State 0 means no :hover, :active or :focus rule can match the subject compound.
        return compute(e, parent, zoom, 0);
    }

    /**
     * The styles of e for the states 1 hover, 2 active and 4 focus, indexed by the state, with
     * normal (the result of getStyle) at 0; an entry is null where no rule changes that state.
     * Null when e has no dynamic style: neither :hover, :active or :focus rules nor focus (links
     * and form controls get a focus style with misc bit 2).
     */
    CSSAttribs[] getDynamicStyles(DElement e, CSSAttribs parent, CSSAttribs normal, int zoom) {
        int t = e.tagId;
        // Links with an href and form controls always get a focus entry, even when no :focus rule
        // names them.
        boolean focusable = t == A && e.getAttribute(HREF) != null
            || t == INPUT || t == SELECT || t == TEXTAREA || t == BUTTON;
        int states = 0;
        // The rules are tested with all three state bits allowed, so the union of dynamic
        // pseudo-classes that could ever apply to e is found in one pass.
        for (CSSRule r : candidates(e))
            if ((r.pseudo[0] & 7) != 0 && matches(r, 0, e, 7))
                states |= r.pseudo[0] & 7;
        if (states == 0 && !focusable)
            return null;
        CSSAttribs[] a = new CSSAttribs[5];
        a[0] = normal;
        if ((states & CSSRule.HOVER) != 0)
            a[1] = compute(e, parent, zoom, 1);
        if ((states & CSSRule.ACTIVE) != 0)
            a[2] = compute(e, parent, zoom, 3);
        if ((states & CSSRule.FOCUS) != 0 || focusable) {
            a[4] = compute(e, parent, zoom, 4);
            // Bit 2 of misc is set on each focus style, including one with no :focus rule, and
            // marks it as the focused variant.
            a[4].misc |= 2;
        }
        return a;
    }

    private ArrayList<CSSRule> candidates(DElement e) {
        refresh();
        ArrayList<CSSRule> l = new ArrayList<>();
        // The candidates are the rules whose subject names e's tag plus the rules filed under 0,
        // whose subject names no tag; rules for other tags are never tested.
        ArrayList<CSSRule> r = rulesByTag.get(e.tagId);
        if (r != null)
            l.addAll(r);
        r = rulesByTag.get(0);
        if (r != null)
            l.addAll(r);
        return l;
    }

    private CSSAttribs compute(DElement e, CSSAttribs parent, int zoom, int state) {
        ArrayList<CSSRule> matched = new ArrayList<>();
        for (CSSRule r : candidates(e))
            if (matches(r, 0, e, state))
                matched.add(r);
        ArrayList<String> normal = new ArrayList<>(), important = new ArrayList<>();
        // The hints are parsed into the same lists as the style attribute and become origin 1,
        // above the sheets' origins 0 and 2 and below the style attribute.
        CSSParser.parseDeclarations(hints(e), null, normal, important);
        add(matched, normal, 1);
        String style = e.getAttribute(STYLE_ATTR);
        if (style != null) {
            // toArray in add already copied the hint declarations, so clearing lets the list
            // collect the style attribute's normal declarations alone at origin 3, with its
            // !important ones at origin 5.
            normal.clear();
            CSSParser.parseDeclarations(style, null, normal, important);
            add(matched, normal, 3);
            add(matched, important, 5);
        }
        // Ascending order by origin, then specificity, then source order puts the weakest rule
        // first; e.g. a page rule at origin 2 sorts after every default rule at origin 0 whatever
        // its specificity.
        matched.sort((x, y) -> x.origin != y.origin ? x.origin - y.origin
                     : x.specificity != y.specificity ? x.specificity - y.specificity
                     : x.order - y.order);
        HashMap<String, String> decl = new HashMap<>();
        // Later rules overwrite earlier ones in the map, so each property keeps the value of the
        // last rule in cascade order.
        for (CSSRule r : matched)
            for (int i = 0; i < r.decl.length; i += 2)
                decl.put(r.decl[i], r.decl[i + 1]);

        FontCache fc = sdata.fontCache;
        CSSAttribs a = new CSSAttribs(sdata, parent);
        // The root starts from absolute font size 3 at the given zoom; every other element starts
        // from its parent's size.
        int parentSize = parent == null ? fc.getFontSizeAbs(3, zoom) : parent.font_size;
        a.font_size = parentSize;
        // font-size is applied before the rest because em and ex lengths in the other declarations
        // read a.font_size.
        String v = decl.remove("font-size");
        if (v != null)
            a.font_size = fontSize(v, parentSize, zoom);
        // border widths start medium; they become 0 below where the style stays none
        a.border_top_width = a.border_right_width = a.border_bottom_width = a.border_left_width
            = a.outline_width = 3 * zoom + 128 >> 8;
        // With zoom 256 the starting width set above is 3 * 256 + 128 >> 8 = 3 pixels; with zoom
        // 384 it is 1280 >> 8 = 5, so 4.5 rounds up.
        for (HashMap.Entry<String, String> d : decl.entrySet())
            apply(a, d.getKey(), d.getValue(), zoom);
        // Style 8 is the value the style setters store for keywords 7 and 8, so either leaves the
        // side with zero width.
        if (a.border_top_style == 8)
            a.border_top_width = 0;
        if (a.border_right_style == 8)
            a.border_right_width = 0;
        if (a.border_bottom_style == 8)
            a.border_bottom_width = 0;
        if (a.border_left_style == 8)
            a.border_left_width = 0;
        if (a.outline_style == 8)
            a.outline_width = 0;
        return a;
    }

    /**
     * An empty list adds no rule. The synthetic rule sets only decl and origin; it needs no
     * selector fields because it is appended after matching.
     */
    private static void add(ArrayList<CSSRule> matched, ArrayList<String> decl, int origin) {
        if (!decl.isEmpty()) {
            CSSRule r = new CSSRule();
            r.decl = decl.toArray(new String[0]);
            r.origin = origin;
            matched.add(r);
        }
    }

    /** Whether compound i of r and the compounds left of it match e and its ancestors. */
    private boolean matches(CSSRule r, int i, DElement e, int state) {
        // Compound 0 is the subject; higher indexes move left through the selector toward
        // ancestors, and a tag id of 0 matches any tag.
        if (r.tag[i] != 0 && r.tag[i] != e.tagId)
            return false;
        if (r.id[i] != null && !r.id[i].equals(e.getAttribute(ID)))
            return false;
        if (r.classes[i] != null) {
            String c = e.getAttribute(CLASS);
            if (c == null)
                return false;
            // Tabs and newlines become spaces and the value is padded, so each required class must
            // appear as a whole word; e.g. class="a\tbig" gives " a big ", which contains " big "
            // but not " bi ".
            String s = " " + c.replace('\t', ' ').replace('\n', ' ') + " ";
            for (String k : r.classes[i])
                if (s.indexOf(" " + k + " ") < 0)
                    return false;
        }
        int p = r.pseudo[i];
        // :link and :visited need an A with an href, and the visited state of its resolved URL
        // must equal whether the VISITED bit is set; any dynamic bit that state does not allow
        // also fails the compound.
        if ((p & (CSSRule.LINK | CSSRule.VISITED)) != 0 && (e.tagId != A || e.getAttribute(HREF) == null
                || ice.browser.VisitedLinks.visited.containsKey(doc.resolveUrl(e.getAttribute(HREF)))
                   != ((p & CSSRule.VISITED) != 0))
            || (p & 7 & ~state) != 0)
            return false;
        // The leftmost compound has matched, so the whole selector matches.
        if (i + 1 == r.tag.length)
            return true;
        // Ancestors are tested with state 0, so a compound left of the subject never matches when
        // it carries a dynamic pseudo-class.
        for (DNode n = e.parent; n instanceof DElement; n = n.parent) {
            if (matches(r, i + 1, (DElement)n, 0))
                return true;
            // A child combinator allows only the direct parent; a descendant combinator goes on
            // trying each higher ancestor.
            if (r.child[i])
                return false;
        }
        return false;
    }

    /** Collects the page's style sheets again if the document changed. */
    private void refresh() {
        // A missing resource makes read return an empty string, so defaultRules then holds no
        // rules.
        if (defaultRules == null) {
            ArrayList<CSSRule> l = new ArrayList<>();
            CSSParser.parseSheet(read(CSSMatcher.class.getResourceAsStream("default.css"), null),
                                 null, l, 0);
            defaultRules = l;
        }
        // Nothing is re-collected while the mutation count is unchanged, so repeated style lookups
        // reuse the current index.
        int m = doc.getMutation();
        if (m == mutation)
            return;
        mutation = m;
        ArrayList<CSSRule> page = new ArrayList<>();
        collectSheets(doc.first, page);
        // The index is rebuilt from scratch with the default rules first, then the page's rules in
        // document order.
        rulesByTag.clear();
        index(defaultRules);
        index(page);
    }

    private void index(ArrayList<CSSRule> rules) {
        for (CSSRule r : rules) {
            // Tag ids are resolved once per rule from tagName, with null becoming 0, and kept on
            // the rule for later rebuilds.
            if (r.tag == null) {
                r.tag = new int[r.tagName.length];
                for (int i = 0; i < r.tag.length; i++)
                    r.tag[i] = r.tagName[i] == null ? 0 : Names.tagId(r.tagName[i]);
            }
            // Rules are filed by the tag of their subject compound, the key candidates looks up.
            rulesByTag.computeIfAbsent(r.tag[0], k -> new ArrayList<>()).add(r);
        }
    }

    private void collectSheets(DNode n, ArrayList<CSSRule> page) {
        // Walks siblings in a loop and recurses into children, so sheets are collected in document
        // order.
        for (; n != null; n = n.next) {
            if (!(n instanceof DElement))
                continue;
            DElement e = (DElement)n;
            // The media attribute only gates STYLE and LINK handling; the walk still descends into
            // children whatever it holds.
            if (CSSParser.forScreen(e.getAttribute(MEDIA))) {
                String type = e.getAttribute(TYPE);
                // A STYLE with no type or a type of text/css counts; its direct text children are
                // joined and parsed at origin 2.
                if (e.tagId == STYLE && (type == null || type.trim().equalsIgnoreCase("text/css"))) {
                    StringBuilder sb = new StringBuilder();
                    for (DNode c = e.first; c != null; c = c.next)
                        if (c instanceof DTextNode)
                            sb.append(((DTextNode)c).text);
                    CSSParser.parseSheet(sb.toString(), null, page, 2);
                    // The text children of a STYLE were already used, so the recursion below is
                    // skipped for it.
                    continue;
                }
                String rel = e.getAttribute(REL), href = e.getAttribute(HREF);
                // rel must contain the word stylesheet, and any occurrence of alternate anywhere
                // in rel excludes the link.
                if (e.tagId == LINK && rel != null && href != null
                    && (" " + rel.toLowerCase() + " ").indexOf(" stylesheet ") >= 0
                    && rel.toLowerCase().indexOf("alternate") < 0) {
                    String url = doc.resolveUrl(href);
                    String css = linkedSheets.get(url);
                    if (css == null) {
                        try {
                            css = read(new URL(url).openStream(), "UTF-8");
                        } catch (Exception ex) {
                            // The fetch failure is cached as an empty sheet, so the link adds no
                            // rules.
                            css = "";
                        }
                        linkedSheets.put(url, css);
                    }
                    CSSParser.parseSheet(css, url, page, 2);
                }
            }
            collectSheets(e.first, page);
        }
    }

    private static String read(InputStream in, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at the end of the stream; the buffer is never empty, so 0 does not
            // occur.
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            in.close();
            // With no charset the bytes are decoded as UTF-8; any exception, including one from a
            // null stream, yields an empty string.
            return out.toString(charset == null ? "UTF-8" : charset);
        } catch (Exception ex) {
            return "";
        }
    }

    /** The presentational attributes of e as CSS declarations. */
    private String hints(DElement e) {
        StringBuilder sb = new StringBuilder();
        int t = e.tagId;
        // The tag name is padded with spaces so the indexOf checks below match whole names in the
        // space-separated lists; e.g. " td " is found in TEXT_ALIGN_TAGS.
        String name = " " + Names.tagName(t) + " ";
        String v = attr(e, BGCOLOR);
        if (v != null)
            sb.append("background-color:").append(htmlColor(v)).append(';');
        if (t == FONT) {
            if ((v = attr(e, COLOR)) != null)
                sb.append("color:").append(htmlColor(v)).append(';');
            if ((v = attr(e, FACE)) != null)
                sb.append("font-family:").append(v).append(';');
            if ((v = attr(e, SIZE)) != null) {
                try {
                    // Signed sizes are relative to 3: "+2" parses as 2 and becomes 5, "-1" parses
                    // as -1 and becomes 2, while an unsigned "9" stays 9.
                    int s = Integer.parseInt(v.trim().replace("+", ""));
                    if (v.trim().startsWith("+") || v.trim().startsWith("-"))
                        s += 3;
                    // The result is clamped to 1..7; fontSize reads the #n form as an absolute
                    // size index.
                    sb.append("font-size:#").append(Math.max(1, Math.min(7, s))).append(';');
                } catch (NumberFormatException ex) {
                    // no size
                }
            }
        }
        if ((v = attr(e, ALIGN)) != null) {
            v = v.toLowerCase();
            // A centred table gets auto side margins; left or right on a table or an object tag
            // becomes a float; other values on object tags map to vertical-align, with texttop to
            // text-top, anything ending in middle to middle, top to top and the rest to baseline.
            if (t == TABLE && v.equals("center"))
                sb.append("margin-left:auto;margin-right:auto;");
            else if ((t == TABLE || OBJECT_TAGS.indexOf(name) >= 0)
                     && (v.equals("left") || v.equals("right")))
                sb.append("float:").append(v).append(';');
            else if (OBJECT_TAGS.indexOf(name) >= 0)
                sb.append("vertical-align:").append(v.equals("texttop") ? "text-top"
                    : v.endsWith("middle") ? "middle" : v.equals("top") ? "top" : "baseline")
                    .append(';');
            else if (TEXT_ALIGN_TAGS.indexOf(name) >= 0)
                sb.append("text-align:").append(v.equals("middle") ? "center" : v).append(';');
        }
        v = attr(e, VALIGN);
        // A cell without its own valign takes the valign of its parent element, such as the row.
        if (v == null && (t == TD || t == TH) && e.parent instanceof DElement)
            v = attr((DElement)e.parent, VALIGN);
        if (v != null)
            sb.append("vertical-align:").append(v).append(';');
        if (SIZED_TAGS.indexOf(name) >= 0) {
            // Width is not hinted for tr, which is in the sized list for its height only.
            if ((v = htmlLength(attr(e, WIDTH))) != null && t != TR)
                sb.append("width:").append(v).append(';');
            if ((v = htmlLength(attr(e, HEIGHT))) != null)
                sb.append("height:").append(v).append(';');
        }
        if (t == TABLE) {
            if ((v = htmlLength(attr(e, CELLSPACING))) != null)
                sb.append("border-spacing:").append(v).append(';');
            // An empty border attribute means 1px; a value with no leading number gives no border
            // hint.
            if ((v = e.getAttribute(BORDER)) != null
                && (v = v.trim().length() == 0 ? "1px" : htmlLength(v)) != null)
                sb.append("border:").append(v).append(" outset;");
        } else if (t == TD || t == TH) {
            DNode n = e.parent;
            // Cells take padding and borders from the nearest TABLE ancestor; with none, no cell
            // hints are added.
            while (n instanceof DElement && ((DElement)n).tagId != TABLE)
                n = n.parent;
            if (n instanceof DElement) {
                DElement table = (DElement)n;
                if ((v = htmlLength(attr(table, CELLPADDING))) != null)
                    sb.append("padding:").append(v).append(';');
                // border="0" gives "0px" from htmlLength and so no cell border; an empty or other
                // value gives each cell a 1px inset border.
                if ((v = table.getAttribute(BORDER)) != null
                    && (v.trim().length() == 0 || !"0px".equals(htmlLength(v))))
                    sb.append("border:1px inset;");
            }
        } else if (OBJECT_TAGS.indexOf(name) >= 0 && (v = htmlLength(attr(e, BORDER))) != null) {
            sb.append("border:").append(v).append(" solid;");
        }
        return sb.toString();
    }

    /** An attribute value usable in a declaration, or null. */
    private static String attr(DElement e, int id) {
        String v = e.getAttribute(id);
        // Values holding ';' or ':' are refused so one attribute cannot end its declaration and
        // add others to the hint string.
        if (v == null || (v = v.trim()).length() == 0 || v.indexOf(';') >= 0
            || v.indexOf(':') >= 0)
            return null;
        return v;
    }

    private static String htmlColor(String v) {
        // Six hex digits without '#' gain one, e.g. "ff0000" becomes "#ff0000"; names and
        // "#"-prefixed values pass unchanged.
        return v.length() == 6 && v.matches("[0-9a-fA-F]+") ? "#" + v : v;
    }

    /** A length attribute (pixels or a percentage) as CSS, or null. */
    private static String htmlLength(String v) {
        if (v == null)
            return null;
        int i = 0;
        // Only a leading run of digits and dots counts; "120 px" gives "120px", "50%" gives "50%",
        // and "abc" or a leading space gives null.
        while (i < v.length() && (Character.isDigit(v.charAt(i)) || v.charAt(i) == '.'))
            i++;
        if (i == 0)
            return null;
        // Anything after the number except a leading '%' is read as pixels.
        return v.substring(0, i) + (v.substring(i).trim().startsWith("%") ? "%" : "px");
    }

    private static final int BAD = Integer.MIN_VALUE;

    /** A length in pixels (zoom applied), BAD if v is not one; em and ex use fontSize. */
    private int length(String v, int fontSize, int zoom) {
        v = v.trim().toLowerCase();
        int i = 0;
        // The number may carry a sign and a decimal point; the rest of the string is the unit.
        while (i < v.length() && ("+-.".indexOf(v.charAt(i)) >= 0 || Character.isDigit(v.charAt(i))))
            i++;
        double d;
        try {
            // An empty number, as in "em" or "", makes parseDouble throw, giving BAD.
            d = Double.parseDouble(v.substring(0, i));
        } catch (NumberFormatException ex) {
            return BAD;
        }
        String unit = v.substring(i);
        float dpi = sdata.fontCache.getScreenResolution();
        switch (unit) {
            // em and ex scale the given font size, which already includes zoom, so they return
            // before the zoom step; e.g. 2em at size 16 gives 32, and 1ex gives 8.
            case "em": return (int)Math.round(d * fontSize);
            case "ex": return (int)Math.round(d * fontSize / 2);
            case "px": case "": break;
            case "pt": d = d * dpi / 72; break;
            case "pc": d = d * dpi / 6; break;
            case "in": d = d * dpi; break;
            case "cm": d = d * dpi / 2.54; break;
            case "mm": d = d * dpi / 25.4; break;
            default: return BAD;
        }
        // Absolute units are turned into pixels at the screen resolution and then zoomed; e.g.
        // 12pt at 96 dpi is 16 pixels, and at zoom 512 gives 32.
        return (int)Math.round(d * zoom / 256);
    }

    /**
     * A length or percentage for a field whose percentage bit is bit (0: none allowed); sets or
     * clears the bit. auto gives AUTO where allowAuto.
     */
    private int length(CSSAttribs a, String v, int bit, boolean allowAuto, int zoom) {
        v = v.trim();
        // auto clears the percentage bit so the field is not read as a percentage.
        if (allowAuto && v.equalsIgnoreCase("auto")) {
            a.percentage_flag &= ~bit;
            return CSSAttribs.AUTO;
        }
        // A percentage is returned as its rounded number with the field's bit set, e.g. "33.4%"
        // gives 33; with bit 0 it is BAD.
        if (v.endsWith("%")) {
            if (bit == 0)
                return BAD;
            try {
                int p = (int)Math.round(Double.parseDouble(v.substring(0, v.length() - 1)));
                a.percentage_flag |= bit;
                return p;
            } catch (NumberFormatException ex) {
                return BAD;
            }
        }
        // BAD leaves the bit untouched, so the field keeps its previous value and flag together.
        int l = length(v, a.font_size, zoom);
        if (l != BAD)
            a.percentage_flag &= ~bit;
        return l;
    }

    private int fontSize(String v, int parentSize, int zoom) {
        FontCache fc = sdata.fontCache;
        v = v.trim().toLowerCase();
        int k = CSSParser.keyword(v);
        // The "#n" form comes from the hints and selects absolute size n.
        if (v.startsWith("#"))
            return fc.getFontSizeAbs(Integer.parseInt(v.substring(1)), zoom);
        // Keyword ids 59 to 65 select absolute sizes 0 to 6 by k - 59.
        if (k >= 59 && k <= 65)
            return fc.getFontSizeAbs(k - 59, zoom);
        // Keywords 66 and 67 step one size up or down from the parent's size.
        if (k == 66 || k == 67)
            return fc.getFontSizeRel(k == 66 ? 1 : -1, parentSize);
        // Percentages scale the parent size; e.g. 150% of 16 gives 24, and an unreadable number
        // keeps the parent size.
        if (v.endsWith("%")) {
            try {
                return (int)Math.round(parentSize * Double.parseDouble(v.substring(0, v.length() - 1))
                                       / 100);
            } catch (NumberFormatException ex) {
                return parentSize;
            }
        }
        int l = length(v, parentSize, zoom);
        // em and ex here are relative to the parent's size; negative or unparsable lengths keep
        // the parent's size.
        return l == BAD || l < 0 ? parentSize : l;
    }

    private static final String[] NAMED_COLORS = {"black", "000000", "silver", "c0c0c0",
        "gray", "808080", "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple",
        "800080", "fuchsia", "ff00ff", "green", "008000", "lime", "00ff00", "olive", "808000",
        "yellow", "ffff00", "navy", "000080", "blue", "0000ff", "teal", "008080", "aqua",
        "00ffff", "orange", "ffa500"};

    /** A colour: a name, #rgb, #rrggbb or rgb(r, g, b); null if v is none of these. */
    static Color color(String v) {
        v = v.trim().toLowerCase();
        // A name is replaced by its hex form and then parsed by the #rrggbb branch below.
        for (int i = 0; i < NAMED_COLORS.length; i += 2)
            if (v.equals(NAMED_COLORS[i]))
                v = "#" + NAMED_COLORS[i + 1];
        try {
            // Each digit of #rgb is multiplied by 17, so "#f80" becomes 255, 136, 0.
            if (v.startsWith("#") && v.length() == 4)
                return new Color(Integer.parseInt(v.substring(1, 2), 16) * 17,
                                 Integer.parseInt(v.substring(2, 3), 16) * 17,
                                 Integer.parseInt(v.substring(3, 4), 16) * 17);
            if (v.startsWith("#") && v.length() == 7)
                return new Color(Integer.parseInt(v.substring(1), 16));
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                // Each part is clamped to 0..255 and a percentage scales 255; e.g. "50%" gives
                // 127. Fewer than three parts or a bad number throws and yields null.
                String[] p = v.substring(4, v.length() - 1).split(",");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String s = p[i].trim();
                    double d = Double.parseDouble(s.endsWith("%") ? s.substring(0, s.length() - 1) : s);
                    c[i] = (int)Math.max(0, Math.min(255, s.endsWith("%") ? d * 255 / 100 : d));
                }
                return new Color(c[0], c[1], c[2]);
            }
        } catch (Exception ex) {
            // not a colour
        }
        return null;
    }

    /**
     * The list's spaces delimit names for whole-word lookup; a cursor's number is the count of
     * names before it.
     */
    private static final String CURSORS = " default crosshair text wait sw-resize se-resize"
        + " nw-resize ne-resize n-resize s-resize w-resize e-resize pointer move ";

    /** Sets the field of one longhand property; values that do not parse are ignored. */
    private void apply(CSSAttribs a, String name, String v, int zoom) {
        // Each property takes only the keyword ids it lists; other values leave the field
        // unchanged.
        int k = CSSParser.keyword(v.trim()), x;
        Color c;
        switch (name) {
            case "display":
                if (k == 8 || k >= 40 && k <= 55)
                    a.display = k;
                break;
            case "position":
                if (k == 6 || k >= 124 && k <= 126)
                    a.position = k;
                break;
            case "float":
                if (k == 2 || k == 3 || k == 8)
                    a.float_type = k;
                break;
            case "clear":
                if (k == 2 || k == 3 || k == 8 || k == 15)
                    a.clear = k;
                break;
            case "overflow":
                if (k == 1 || k == 7 || k == 9 || k == 10)
                    a.overflow = k;
                break;
            case "visibility":
                if (k == 9 || k == 7 || k == 70)
                    a.misc = a.misc & ~0x21 | (k == 9 ? 1 : 0);
                break;
            case "white-space":
                if (k == 19)
                    a.misc |= 4;
                else if (k == 11 || k == 18)
                    a.misc &= ~4;
                break;
            case "direction":
                if (k == 39 || k == 56)
                    a.directionFlag = k == 39 ? 1 : 0;
                break;
            case "text-align":
                if (k >= 2 && k <= 5)
                    a.text_align = k;
                break;
            case "vertical-align":
                if (k == 16 || k == 17 || k >= 140 && k <= 145)
                    a.vertical_align_type = k;
                break;
            case "list-style-type":
                if (k == 8 || k >= 29 && k <= 36)
                    a.listStyleType = k;
                break;
            case "page-break-before": case "page-break-after":
                // Keywords 37, 2 and 3 give 1, keyword 38 gives 2, and any other value gives 0.
                x = k == 37 || k == 2 || k == 3 ? 1 : k == 38 ? 2 : 0;
                if (name.endsWith("before"))
                    a.page_break_before = x;
                else
                    a.page_break_after = x;
                break;
            case "text-decoration":
                x = 0;
                // The words are ORed into a fresh mask, so a value with none of the three words
                // sets it to 0.
                for (String t : CSSParser.tokens(v))
                    x |= "underline".equalsIgnoreCase(t) ? 1 : "line-through".equalsIgnoreCase(t)
                        ? 2 : "overline".equalsIgnoreCase(t) ? 4 : 0;
                a.text_decoration = x;
                break;
            case "font-style":
                if (k == 13 || k == 14 || k == 11)
                    a.font_style = k == 11 ? a.font_style & ~Font.ITALIC : a.font_style | Font.ITALIC;
                break;
            case "font-weight":
                // Three-character values compare as strings, so "700" and "600" set bold and "400"
                // clears it; other values not among the keywords change nothing.
                if (k == 12 || k == 57 || v.compareTo("600") >= 0 && v.length() == 3)
                    a.font_style |= Font.BOLD;
                else if (k == 11 || k == 58 || v.length() == 3)
                    a.font_style &= ~Font.BOLD;
                break;
            case "font-family":
                a.font_family = sdata.fontCache.getFontFamilyId(v.trim());
                break;
            case "line-height":
                // A bare number is stored times 100 with the percentage bit set, so "1.5" gives
                // 150, the same as "150%"; keyword 11 gives 0 with the bit cleared.
                if (k == 11) {
                    a.line_height = 0;
                    a.percentage_flag &= ~0x200000;
                } else if (v.trim().matches("[0-9.]+")) {
                    a.line_height = (int)Math.round(Double.parseDouble(v.trim()) * 100);
                    a.percentage_flag |= 0x200000;
                } else if ((x = length(a, v, 0x200000, false, zoom)) != BAD) {
                    a.line_height = x;
                }
                break;
            case "cursor":
                // Each comma-separated entry is tried in turn and a later known entry overrides an
                // earlier one; e.g. pointer has twelve names before it and gives 12, the same
                // number as hand.
                for (String t : CSSParser.split(v, ','))
                    if ((x = CURSORS.indexOf(" " + t.trim().toLowerCase() + " ")) >= 0)
                        a.cursor = CURSORS.substring(0, x + 1).split(" ").length - 1;
                    else if (t.trim().equalsIgnoreCase("auto"))
                        a.cursor = -1;
                    else if (t.trim().equalsIgnoreCase("hand"))
                        a.cursor = 12;
                break;
            case "z-index":
                try {
                    // Keyword 1 gives 0; other values must be integers.
                    a.z_index = k == 1 ? 0 : Integer.parseInt(v.trim());
                } catch (NumberFormatException ex) {
                    // ignored
                }
                break;
            case "clip":
                // clip returns null for any value it cannot read, so such a value leaves no clip.
                a.clip = clip(a, v, zoom);
                break;
            case "border-spacing": {
                ArrayList<String> t = CSSParser.tokens(v);
                int sx = length(t.get(0), a.font_size, zoom);
                // One length gives both axes; a second gives the vertical spacing, and both must
                // parse for either to be set.
                int sy = t.size() > 1 ? length(t.get(1), a.font_size, zoom) : sx;
                if (sx != BAD && sy != BAD) {
                    a.border_spacing_x = sx;
                    a.border_spacing_y = sy;
                }
                break;
            }
            case "color":
                if ((c = color(v)) != null)
                    a.color = c;
                break;
            case "background-color":
                if (k == 24)
                    a.background_color = null;
                else if ((c = color(v)) != null)
                    a.background_color = c;
                break;
            case "background-image":
                // The text between url( and ) is kept as written; any other value sets no image.
                a.background_image = v.startsWith("url(") && v.endsWith(")")
                    ? v.substring(4, v.length() - 1) : null;
                break;
            case "background-repeat":
                // Bits 0 and 1 of background_params hold the repeat mode; bit 4 holds the
                // attachment.
                x = k == 25 ? 0 : k == 26 ? 2 : k == 27 ? 1 : k == 28 ? 3 : -1;
                if (x >= 0)
                    a.background_params = a.background_params & ~3 | x;
                break;
            case "background-attachment":
                if (k == 6 || k == 10)
                    a.background_params = a.background_params & ~4 | (k == 6 ? 4 : 0);
                break;
            case "background-position":
                backgroundPosition(a, v, zoom);
                break;
            case "outline-color":
                // Keyword 24 gives the transparent colour; an unreadable colour stores null.
                a.outline_color = k == 24 ? CSSAttribs.COLOR_TRANSPARENT : color(v);
                break;
            case "outline-style":
                if (k == 8 || k == 7 || k >= 148 && k <= 155)
                    a.outline_style = k == 7 ? 8 : k;
                break;
            case "outline-width":
                if ((x = borderWidth(a, v, k, zoom)) != BAD)
                    a.outline_width = x;
                break;
            default:
                applyBox(a, name, v, k, zoom);
        }
    }

    private int borderWidth(CSSAttribs a, String v, int k, int zoom) {
        // Keywords 68, 62 and 69 give 1, 3 and 5 pixels, zoomed and rounded the same way as the
        // starting border width in compute.
        if (k == 68 || k == 62 || k == 69)
            return (k == 68 ? 1 : k == 62 ? 3 : 5) * zoom + 128 >> 8;
        int x = length(v, a.font_size, zoom);
        // Negative widths are refused; BAD is negative, so it falls into the same case.
        return x < 0 ? BAD : x;
    }

    /** Margins, paddings, borders and the offsets and sizes of the box. */
    private void applyBox(CSSAttribs a, String name, String v, int k, int zoom) {
        int x;
        // Side properties are told apart by prefix and suffix and then dispatched on the full
        // name.
        if (name.startsWith("border-") && name.endsWith("-color")) {
            Color c = k == 24 ? CSSAttribs.COLOR_TRANSPARENT : color(v);
            switch (name) {
                case "border-top-color": a.border_top_color = c; break;
                case "border-right-color": a.border_right_color = c; break;
                case "border-bottom-color": a.border_bottom_color = c; break;
                case "border-left-color": a.border_left_color = c; break;
            }
            return;
        }
        if (name.startsWith("border-") && name.endsWith("-style")) {
            if (k != 8 && k != 7 && (k < 148 || k > 155))
                return;
            // The same mapping as for the outline: keyword 7 is stored as 8.
            k = k == 7 ? 8 : k;
            switch (name) {
                case "border-top-style": a.border_top_style = k; break;
                case "border-right-style": a.border_right_style = k; break;
                case "border-bottom-style": a.border_bottom_style = k; break;
                case "border-left-style": a.border_left_style = k; break;
            }
            return;
        }
        if (name.startsWith("border-") && name.endsWith("-width")) {
            if ((x = borderWidth(a, v, k, zoom)) == BAD)
                return;
            switch (name) {
                case "border-top-width": a.border_top_width = x; break;
                case "border-right-width": a.border_right_width = x; break;
                case "border-bottom-width": a.border_bottom_width = x; break;
                case "border-left-width": a.border_left_width = x; break;
            }
            return;
        }
        // Each field has its own bit in percentage_flag; margins, offsets, width and height accept
        // auto, while paddings and text-indent do not.
        int bit;
        boolean auto = true;
        switch (name) {
            case "margin-top": bit = 0x100; break;
            case "margin-right": bit = 0x80; break;
            case "margin-bottom": bit = 0x20; break;
            case "margin-left": bit = 0x40; break;
            case "padding-top": bit = 0x10000; auto = false; break;
            case "padding-right": bit = 0x8000; auto = false; break;
            case "padding-bottom": bit = 0x2000; auto = false; break;
            case "padding-left": bit = 0x4000; auto = false; break;
            case "top": bit = 0x80000; break;
            case "right": bit = 0x20000; break;
            case "bottom": bit = 4; break;
            case "left": bit = 0x10; break;
            case "width": bit = 0x100000; break;
            case "height": bit = 8; break;
            case "text-indent": bit = 0x40000; auto = false; break;
            default: return;
        }
        // Mask 0x11e008 holds the bits of width, height and the four paddings, so only those
        // refuse negative values; margins, offsets and text-indent may be negative.
        if ((x = length(a, v, bit, auto, zoom)) == BAD
            || x < 0 && x != CSSAttribs.AUTO && (bit & 0x11e008) != 0)
            return;
        switch (name) {
            case "margin-top": a.margin_top = x; break;
            case "margin-right": a.margin_right = x; break;
            case "margin-bottom": a.margin_bottom = x; break;
            case "margin-left": a.margin_left = x; break;
            case "padding-top": a.padding_top = x; break;
            case "padding-right": a.padding_right = x; break;
            case "padding-bottom": a.padding_bottom = x; break;
            case "padding-left": a.padding_left = x; break;
            case "top": a.top = x; break;
            case "right": a.right = x; break;
            case "bottom": a.bottom = x; break;
            case "left": a.left = x; break;
            case "width": a.width = x; break;
            case "height": a.height = x; break;
            case "text-indent": a.text_indent = x; break;
        }
    }

    /** Keywords only set the keyword bits; otherwise both axes become explicit positions. */
    private void backgroundPosition(CSSAttribs a, String v, int zoom) {
        // The tokens are classified before the size check, so keywords is true only when every
        // token is one of the five keywords 2, 3, 4, 16 and 17.
        ArrayList<String> t = CSSParser.tokens(v.toLowerCase());
        int bits = 0;
        boolean keywords = true;
        for (String s : t) {
            int k = CSSParser.keyword(s);
            int b = k == 2 ? 0x100 : k == 3 ? 0x10 : k == 4 ? 0x20 : k == 16 ? 0x40 : k == 17 ? 0x80 : 0;
            keywords &= b != 0;
            bits |= b;
        }
        // An empty value or more than two tokens leaves the position unchanged.
        if (t.isEmpty() || t.size() > 2)
            return;
        // Both the keyword bits and the explicit-position bits 0x600 are cleared before either is
        // set.
        a.background_params &= ~0x7f0;
        if (keywords) {
            a.background_params |= bits;
            return;
        }
        // A single token is paired with center, so "10px" gives x = 10 and y = 50%.
        if (t.size() == 1)
            t.add("center");
        // a vertical keyword first names y
        int k0 = CSSParser.keyword(t.get(0));
        // A first token of keyword 16 or 17 is moved to the end so that it sets y.
        if (k0 == 16 || k0 == 17)
            t.add(t.remove(0));
        for (int i = 0; i < 2; i++) {
            String s = t.get(i);
            int k = CSSParser.keyword(s);
            // Keywords become percentages: 2 and 16 give 0%, 3 and 17 give 100%, and 4 gives 50%.
            if (k == 2 || k == 16)
                s = "0%";
            else if (k == 3 || k == 17)
                s = "100%";
            else if (k == 4)
                s = "50%";
            // Axis i uses percentage bit 1 << i, 1 for x and 2 for y; an unreadable token becomes
            // 0, so "10px 20%" gives x 10 with bit 1 clear and y 20 with bit 2 set.
            int x = length(a, s, 1 << i, false, zoom);
            if (x == BAD)
                x = 0;
            if (i == 0)
                a.background_position_x = x;
            else
                a.background_position_y = x;
        }
        // Bits 0x600 mark both axes as explicit positions.
        a.background_params |= 0x600;
    }

    /** rect(top, right, bottom, left); auto sides take the box's edge. */
    private CSSRect clip(CSSAttribs a, String v, int zoom) {
        v = v.trim().toLowerCase();
        if (!v.startsWith("rect(") || !v.endsWith(")"))
            return null;
        // Commas and spaces both separate the four sides, so "rect(1px,2px,3px,4px)" and "rect(1px
        // 2px 3px 4px)" give the same clip.
        String[] p = v.substring(5, v.length() - 1).replace(',', ' ').trim().split("\\s+");
        if (p.length != 4)
            return null;
        int[] s = new int[4];
        for (int i = 0; i < 4; i++) {
            // auto on right or bottom becomes Short.MAX_VALUE and on top or left becomes 0.
            s[i] = p[i].equals("auto") ? (i == 1 || i == 2 ? Short.MAX_VALUE : 0)
                : length(p[i], a.font_size, zoom);
            // One unreadable side discards the whole clip.
            if (s[i] == BAD)
                return null;
        }
        CSSRect r = new CSSRect();
        r.top = s[0];
        r.right = s[1];
        r.bottom = s[2];
        r.left = s[3];
        return r;
    }
}
