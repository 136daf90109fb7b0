/*
 * Builds the document tree under cur, the open element, from lexer callbacks. Text is buffered in
 * pending, and every tag callback and endOfInput flushes it first, so text always lands in the
 * element that was open before the tag. html, head and body are created on demand. The end of a
 * SCRIPT runs it through the pilot, and the end of a TITLE sets the title. A META naming a new
 * charset throws the tree away so it can be built again.
 */
package ice.pilots.html4;

import java.nio.charset.Charset;

/**
 * Builds the document tree from the lexer's tokens: implies HTML, HEAD, BODY and TBODY, closes
 * elements whose end tag may be left out, and makes the text nodes.
 */
class TreeBuilder implements LexCallback {

    /**
     * Only these ids are named; the other ids in the sets below are used as bare numbers.
     */
    private static final int BODY = 13, FRAMESET = 34, HEAD = 41, HTML = 43, P = 64, PRE = 66,
        SCRIPT = 70, STYLE = 76, TABLE = 79, TBODY = 80, TD = 81, TEXTAREA = 82, TH = 84,
        TITLE = 86, TR = 87;

    /** ids of the elements that have no content */
    private static final int[] VOID = {6, 8, 9, 14, 20, 33, 42, 46, 47, 49, 54, 57, 65};
    /** ids of the elements that go into HEAD when no BODY has begun */
    private static final int[] HEAD_CONTENT = {8, 54, 57, 70, 76, 86};
    /** ids of the block elements, which end an open P */
    private static final int[] BLOCK = {4, 12, 17, 22, 25, 26, 27, 28, 30, 32, 35, 36, 37, 38, 39,
        40, 42, 53, 56, 58, 59, 61, 64, 66, 79, 90};
    /** ids of the elements after whose start and end leading white space is dropped */
    private static final int[] LINE = {13, 14, 16, 41, 43, 62, 63, 71, 80, 81, 83, 84, 85, 86, 87};
    /** ids of the elements where white-space-only text is dropped */
    private static final int[] STRUCT = {20, 21, 25, 27, 34, 41, 43, 55, 56, 61, 62, 71, 79, 80,
        83, 85, 87, 90};
    /** ids where searches for an element to close stop */
    private static final int[] SCOPE = {5, 13, 15, 16, 43, 60, 79, 81, 84};

    private final ThePilot pilot;
    private final DDocument doc;
    Lex2 lex;
    private DNode cur;
    private DElement html, head, body;
    private final StringBuilder pending = new StringBuilder();
    /**
     * lastSpace says the text so far ends in a space or sits at a block start, so collapsing adds
     * no space there. skipNewline drops one newline right after a PRE or TEXTAREA start tag.
     */
    private boolean lastSpace = true, skipNewline;
    /**
     * The lexer line at the SCRIPT start tag, handed to runScript when the end tag arrives.
     */
    private int scriptLine;

    TreeBuilder(ThePilot pilot, DDocument doc) {
        this.pilot = pilot;
        this.doc = doc;
        cur = doc;
    }

    private static boolean in(int id, int[] set) {
        for (int i : set)
            if (i == id)
                return true;
        return false;
    }

    public int nameId(String name, boolean attribute) {
        return attribute ? Names.attrId(name) : Names.tagId(name);
    }

    public void progress(int charsReadSoFar, ProgressDetail detail) {
        if (pilot != null)
            pilot.fireProgress(charsReadSoFar, detail);
    }

    private DElement add(DNode parent, int id) {
        DElement e = doc.createElement(id);
        parent.appendDChild(e);
        return e;
    }

    private void ensureHtml() {
        if (html == null)
            html = add(doc, HTML);
    }

    private void ensureBody() {
        ensureHtml();
        if (body == null) {
            body = add(html, BODY);
            cur = body;
        }
    }

    /** Closes the nearest open element of ids, unless an element of stops comes first. */
    private void closeTo(int[] ids, int[] stops) {
        // Walks up from cur while there are elements. An id is matched before stops is checked,
        // and the space at the end of each element from cur up to the match is trimmed before cur
        // moves to the match's parent.
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            if (in(n.getNameId(), ids)) {
                for (DNode c = cur; c != n.parent; c = c.parent)
                    trimEnd(c);
                cur = n.parent;
                return;
            }
            if (in(n.getNameId(), stops))
                return;
        }
    }

    /** Drops the space that ends the text of a block. */
    private static void trimEnd(DNode n) {
        // Only applies where the last child is a text node of a BLOCK or LINE element and not pre
        // text. A single-space node is removed, and a longer one loses its last char.
        if (n.last instanceof DTextNode && (in(n.getNameId(), BLOCK) || in(n.getNameId(), LINE))) {
            DTextNode t = (DTextNode)n.last;
            int len = t.text.length;
            if (!t.isPre && len > 0 && t.text[len - 1] == ' ') {
                if (len == 1)
                    n.removeDChild(t);
                else
                    t.setData(new String(t.text, 0, len - 1));
            }
        }
    }

    public int startTag(int id, String rawName, int[] attrIds, String[] attrValues, int count,
                        boolean selfClosing) {
        flush();
        ensureHtml();
        DElement e;
        if (id == HTML) {
            // Later HTML tags add nothing; their attributes apply only while html has none.
            if (!html.hasAttributes())
                html.setAttributes(attrIds, attrValues, count);
            return 0;
        } else if (id == HEAD || in(id, HEAD_CONTENT) && body == null) {
            if (head == null)
                head = add(html, HEAD);
            if (id == HEAD)
                return 0;
            // cur moves into head only from document or html level.
            if (cur == doc || cur == html)
                cur = head;
        } else if (id == BODY || id == FRAMESET && (body == null || body.getNameId() != FRAMESET)) {
            if (body != null)
                return 0;
            body = add(html, id);
            body.setAttributes(attrIds, attrValues, count);
            cur = body;
            lastSpace = true;
            return 0;
        } else {
            ensureBody();
            if (in(id, BLOCK))
                closeTo(new int[] {P}, SCOPE);
            // Closes an element whose end tag may be left out. A new TR closes an open TR unless
            // TABLE, TBODY, 83 or 85 is met first, and TD or TH closes an open TD or TH unless TR
            // or TABLE comes first.
            switch (id) {
                case 53: closeTo(new int[] {53}, new int[] {5, BODY, 15, 16, 25, 56, 60, 61, TABLE, TD, TH, 90}); break;
                case 22: case 28: closeTo(new int[] {22, 28}, new int[] {5, BODY, 15, 16, 27, 60, TABLE, TD, TH}); break;
                case 63: closeTo(new int[] {63}, new int[] {62, 71}); break;
                case 62:
                    closeTo(new int[] {63}, new int[] {62, 71});
                    closeTo(new int[] {62}, new int[] {71});
                    break;
                case TR: closeTo(new int[] {TR}, new int[] {TABLE, TBODY, 83, 85}); break;
                case TD: case TH: closeTo(new int[] {TD, TH}, new int[] {TR, TABLE}); break;
                case 16: case 21: case TBODY: case 83: case 85:
                    closeTo(new int[] {16, 21, TBODY, 83, 85}, new int[] {TABLE});
            }
            // <table><td> becomes TABLE > TBODY > TR > TD through these two steps.
            if ((id == TR || id == TD || id == TH) && cur.getNameId() == TABLE)
                cur = add(cur, TBODY);
            if ((id == TD || id == TH) && cur.getNameId() != TR && in(cur.getNameId(),
                                                                    new int[] {TBODY, 83, 85}))
                cur = add(cur, TR);
        }
        e = doc.createElement(id);
        e.setAttributes(attrIds, attrValues, count);
        cur.appendDChild(e);
        if (id == 8 && e.getAttribute(46) != null)
            doc.baseUrl = doc.resolveUrl(e.getAttribute(46));
        if (id == 57)
            meta(e);
        // Void and self-closing elements never become cur, so they get no children.
        if (!in(id, VOID) && !selfClosing)
            cur = e;
        if (in(id, BLOCK) || in(id, LINE))
            lastSpace = true;
        // Every start tag resets the flag, which stays set only right after PRE or TEXTAREA.
        skipNewline = id == PRE || id == TEXTAREA;
        if (id == SCRIPT)
            scriptLine = lex.getLineNumber();
        if (selfClosing)
            return 0;
        // Tells the lexer how to read the content: 1 for SCRIPT and STYLE, 2 for TEXTAREA and
        // TITLE, else 0.
        return id == SCRIPT || id == STYLE ? 1 : id == TEXTAREA || id == TITLE ? 2 : 0;
    }

    /** A META naming a charset restarts the lexing once in that charset. */
    private void meta(DElement e) {
        String cs = e.getAttribute(18);
        String content = e.getAttribute(31);
        // Falls back to the content value: "text/html; charset=utf-8" gives "utf-8".
        if (cs == null && content != null && "content-type".equalsIgnoreCase(e.getAttribute(49))) {
            int i = content.toLowerCase().indexOf("charset=");
            if (i >= 0)
                cs = content.substring(i + 8).trim();
        }
        if (cs != null && cs.length() > 0 && lex != null && !sameCharset(cs, lex.getEncoding())
            && lex.applyEncodingChange(cs)) {
            // The tree and all builder state, including title and base URL, are reset to the
            // document alone for the new pass.
            lex.setLockedEncoding(true);
            while (doc.first != null)
                doc.removeDChild(doc.first);
            html = head = body = null;
            cur = doc;
            lastSpace = true;
            doc.title = null;
            doc.baseUrl = null;
        }
    }

    private static boolean sameCharset(String a, String b) {
        try {
            // Quotes are stripped, and a name the platform rejects counts as different, leaving
            // the decision to applyEncodingChange.
            return Charset.forName(a.replace('"', ' ').replace('\'', ' ').trim()).equals(Charset.forName(b));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public void endTag(int id, String rawName) {
        flush();
        // Ends of HTML and BODY are ignored, and a FRAMESET end is ignored only while body itself
        // is cur.
        if (id == HTML || id == BODY || id == FRAMESET && cur == body)
            return;
        if (id == HEAD) {
            if (cur == head)
                cur = html;
            return;
        }
        // Table end tags may close across SCOPE elements and stop only at BODY or HEAD. An end tag
        // with no open match changes nothing.
        boolean table = in(id, new int[] {TABLE, TBODY, TD, TH, TR, 16, 21, 83, 85});
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            int nid = n.getNameId();
            if (nid == id) {
                for (DNode c = cur; c != n.parent; c = c.parent)
                    trimEnd(c);
                cur = n.parent;
                // cur has already left the SCRIPT, so anything the script makes follows it.
                if (id == SCRIPT && pilot != null)
                    pilot.runScript((DElement)n, scriptLine);
                if (id == TITLE) {
                    String t = n.getTextContent().trim();
                    doc.title = t;
                    if (pilot != null)
                        pilot.fireTitle(t);
                }
                break;
            }
            if (nid == BODY || nid == HEAD || !table && in(nid, SCOPE))
                break;
        }
        if (in(id, BLOCK) || in(id, LINE))
            lastSpace = true;
    }

    public void text(char[] buf, int start, int len) {
        pending.append(buf, start, len);
    }

    public void endOfInput() {
        flush();
        if (body == null)
            ensureBody();
    }

    private static boolean isPre(DNode n) {
        for (; n != null; n = n.parent)
            if (n.getNameId() == PRE || n.getNameId() == TEXTAREA)
                return true;
        return false;
    }

    /** Turns the pending text into a text node of the current element. */
    private void flush() {
        if (pending.length() == 0)
            return;
        String t = pending.toString();
        pending.setLength(0);
        int cid = cur.getNameId();
        // SCRIPT and STYLE text is kept as is, and lastSpace is left unchanged.
        boolean raw = cid == SCRIPT || cid == STYLE;
        boolean pre = !raw && isPre(cur);
        StringBuilder b = new StringBuilder(t.length());
        if (raw) {
            b.append(t);
        } else if (pre) {
            t = t.replace("\r\n", "\n").replace('\r', '\n');
            // Line ends become \n, and one leading newline right after the start tag is dropped.
            b.append(skipNewline && t.startsWith("\n") ? t.substring(1) : t);
            lastSpace = false;
        } else {
            boolean space = lastSpace;
            // Each run of white space becomes one space, dropped at the start when lastSpace
            // holds: "  a \n b " after a block start gives "a b ".
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                    if (!space)
                        b.append(' ');
                    space = true;
                } else {
                    b.append(c);
                    space = false;
                }
            }
            boolean blank = b.length() == 0 || b.length() == 1 && b.charAt(0) == ' ';
            // Text that is only white space is dropped at document level, in STRUCT elements, or
            // before a body exists.
            if (blank && (cur == doc || in(cid, STRUCT) || body == null))
                return;
            // Real text outside the body opens it and loses its leading space.
            if (cur == doc || cur == html || cur == head) {
                ensureBody();
                if (b.charAt(0) == ' ')
                    b.deleteCharAt(0);
            }
            lastSpace = space;
        }
        skipNewline = false;
        if (b.length() == 0)
            return;
        // A preceding text node is merged into the new one, so separate flushes in a row leave a
        // single node.
        if (cur.last instanceof DTextNode) {
            DTextNode last = (DTextNode)cur.last;
            b.insert(0, last.text);
            cur.removeDChild(last);
        }
        char[] chars = new char[b.length()];
        b.getChars(0, chars.length, chars, 0);
        cur.appendDChild(new DTextNode(doc, chars, pre));
    }
}
