/*
 * Turns a character stream into tag, text and end-of-input calls on a LexCallback. lex sets
 * nesting level 1 and runs lexLoop, which picks a path on each round: raw text up to a closing
 * tag, a skipped comment or declaration, a tag parsed by findTagEnd and tag, or plain text up to
 * the next '<'. Text and attribute values have their character references decoded through the
 * entity table of Swing's html32 DTD. The buffer fields are shared by every step, and tag swaps
 * them out while the callback's own content is lexed. Only at level 1 does the lexer read from the
 * Reader or count lines.
 */
package ice.dombase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Entity;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Markup lexer over a char buffer filled from a Reader. The valid chars are
 * <code>[mark,bufEnd)</code> of <code>char_buf</code>; <code>mark</code> is the start of the next
 * token. Each tag is handed to the callback inside a fresh, empty buffer (nesting level + 1), so
 * content the callback appends there (generated content) is lexed before the rest of the
 * document; <code>restoreBuffer</code> then returns to the outer buffer. The stream methods pass
 * through to <code>sourceInputStream</code>, so the lexer itself can feed the Reader.
 */
public abstract class LexBase extends InputStream {

    /**
     * Empty buffer put in place before each callback; with bufEnd 0 nothing is lexed unless the
     * callback replaces char_buf and bufEnd.
     */
    private static final char[] NONE = new char[0];
    /**
     * Loaded on the first named reference and shared by all lexers; entity() guards it.
     */
    private static DTD entities;

    protected LexCallback callback;
    protected char[] char_buf;
    protected int mark;
    protected int bufEnd;
    /** 0 markup, 1 raw text, 2 raw text with character references */
    protected int lexerState;
    protected boolean done;
    /**
     * Total chars taken from the Reader, never reset here.
     */
    protected int inputReadProgress;
    protected int memoryCheckCounter;
    /**
     * Newlines that mark has passed at nesting level 1.
     */
    protected int lineNumber;
    /** 1 is the document's own buffer */
    protected int lexerNestingLevel;
    protected InputStream sourceInputStream;

    private Reader reader;
    /**
     * Lower-cased name of the last tag; lexRaw searches for "</" plus this name.
     */
    private String rawEnd;
    /**
     * Reused for every tag and grown by doubling in tag; attrIds and attrValues hold the same
     * attribute at the same index.
     */
    private int[] attrIds = new int[8];
    private String[] attrValues = new String[8];
    private final StringBuilder sb = new StringBuilder();

    protected LexBase(LexCallback callback) {
        this.callback = callback;
    }

    protected void setReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads until at least minSize chars follow mark or the input ends, one read per round.
     */
    protected void readAtLeast(int minSize) throws IOException {
        while (!done && bufEnd - mark < minSize) {
            // A full buffer is compacted. The unread chars slide to the front, and the array
            // doubles only when they fill more than half of it. Example: length 8, mark 5 gives
            // len 3, which is kept in place; mark 1 gives len 7, and 14 > 8 so a 16-char array is
            // used. char_buf must be non-empty here, because an empty array stays empty.
            if (bufEnd == char_buf.length) {
                int len = bufEnd - mark;
                char[] b = len * 2 > char_buf.length ? new char[char_buf.length * 2] : char_buf;
                System.arraycopy(char_buf, mark, b, 0, len);
                char_buf = b;
                mark = 0;
                bufEnd = len;
            }
            // A null reader counts as the end of input.
            int n = reader == null ? -1 : reader.read(char_buf, bufEnd, char_buf.length - bufEnd);
            if (n < 0) {
                done = true;
            } else {
                bufEnd += n;
                inputReadProgress += n;
            }
            // Hook run after every read round; a subclass may throw here to stop lexing.
            checkMemory();
        }
    }

    protected void restoreBuffer(char[] saved_buf, int saved_mark, int saved_bufEnd) {
        char_buf = saved_buf;
        mark = saved_mark;
        bufEnd = saved_bufEnd;
        // Undoes the increment made in tag, so have() may read again and advance() counts lines
        // again once back at level 1.
        lexerNestingLevel--;
    }

    protected void checkMemory() throws IOException {
    }

    public int read() throws IOException {
        // Pure pass-through; sourceInputStream must be set before any read, skip or available
        // call. Only close checks it for null.
        return sourceInputStream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return sourceInputStream.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return sourceInputStream.skip(n);
    }

    public int available() throws IOException {
        return sourceInputStream.available();
    }

    public void close() throws IOException {
        if (sourceInputStream != null)
            sourceInputStream.close();
    }

    /** Lexes the whole input, then calls endOfInput. */
    public void lex() throws IOException {
        // Level 1 marks the document's own buffer. State 0 starts in markup.
        lexerNestingLevel = 1;
        lexerState = 0;
        lexLoop();
        callback.endOfInput();
    }

    /** True when n chars follow mark; reads more only in the document's own buffer. */
    private boolean have(int n) throws IOException {
        // A nested buffer holds only what the callback put there, so it is never refilled from the
        // Reader.
        if (bufEnd - mark < n && lexerNestingLevel == 1 && !done)
            readAtLeast(n);
        return bufEnd - mark >= n;
    }

    private char at(int off) {
        // No bounds check; each caller first makes sure, through have(), that the offset is inside
        // the buffer.
        return char_buf[mark + off];
    }

    private void lexLoop() throws IOException {
        while (have(1)) {
            if (lexerState != 0) {
                lexRaw();
                continue;
            }
            // A '<' that is the last char of the input fails have(2) and falls through to lexText
            // as plain text.
            if (at(0) == '<' && have(2)) {
                char c = at(1);
                if (c == '!' || c == '?') {
                    // "<!--" runs to "-->", and any other "<!" or "<?" runs to the first '>'.
                    // Example: "<!--a-->" gives find = 5 and advance(8). With no end found, find
                    // has already read to the end of input, and everything left is skipped.
                    boolean comment = c == '!' && have(4) && at(2) == '-' && at(3) == '-';
                    int end = comment ? find("-->", 4) : find(">", 2);
                    advance(end < 0 ? bufEnd - mark : end + (comment ? 3 : 1));
                    continue;
                }
                // A tag needs a letter after "<" or "</". Other input, such as "a < b", and a tag
                // with no closing '>', is lexed as text.
                if (Character.isLetter(c) || c == '/' && have(3) && Character.isLetter(at(2))) {
                    int end = findTagEnd();
                    if (end >= 0) {
                        tag(end);
                        continue;
                    }
                }
            }
            lexText();
        }
    }

    /** Offset of s at or after from, reading more as needed; -1 when the input ends first. */
    private int find(String s, int from) throws IOException {
        // find lower-cases only the buffer chars, so s must be lower case; "</" + rawEnd then
        // matches "</SCRIPT" as well. Each start offset is compared afresh, reading more input as
        // needed.
        int n = s.length();
        for (int i = from; ; i++) {
            if (!have(i + n))
                return -1;
            int k = 0;
            while (k < n && Character.toLowerCase(at(i + k)) == s.charAt(k))
                k++;
            if (k == n)
                return i;
        }
    }

    private int findTagEnd() throws IOException {
        // Quotes count only right after '=', and spaces may come between them. The continue on '='
        // keeps afterEq set for the next char. Example: in <a title="x>y"> the inner '>' is quoted
        // and the last one is returned.
        char quote = 0;
        boolean afterEq = false;
        for (int i = 1; have(i + 1); i++) {
            char c = at(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '>') {
                return i;
            } else if (afterEq && (c == '"' || c == '\'')) {
                quote = c;
            } else if (c == '=') {
                afterEq = true;
                continue;
            }
            if (!isSpace(c))
                afterEq = false;
        }
        return -1;
    }

    /** Moves mark n chars on, counting the lines of the document's own buffer. */
    private void advance(int n) {
        // Generated content at deeper levels does not shift the document's line count.
        if (lexerNestingLevel == 1)
            for (int i = mark; i < mark + n; i++)
                if (char_buf[i] == '\n')
                    lineNumber++;
        mark += n;
    }

    /** The lines passed so far in the document's own text, 0 on its first line. */
    public int getLineNumber() {
        return lineNumber;
    }

    private void lexText() throws IOException {
        // The scan starts at offset 1 so the first char is always consumed, even a '<' that did
        // not start a tag, and every round makes progress.
        int i = 1;
        while (have(i + 1) && at(i) != '<')
            i++;
        emitText(i, true);
    }

    private void lexRaw() throws IOException {
        // In state 1 the text is passed verbatim, and in state 2 it is decoded. If the end tag is
        // found, raw mode ends before it, and the next markup round lexes that tag. If the input
        // ends first, all the rest is emitted. An end tag right at mark gives len 0, so nothing is
        // emitted and only the state changes.
        int end = find("</" + rawEnd, 0);
        int len = end < 0 ? bufEnd - mark : end;
        if (len > 0)
            emitText(len, lexerState == 2);
        if (end >= 0 || !have(1))
            lexerState = 0;
    }

    private void emitText(int len, boolean refs) {
        // sb is reused, so the decoded text is copied into its own array. In both branches mark
        // moves before the callback, so getLineNumber during the call reflects the end of the
        // text.
        if (refs) {
            sb.setLength(0);
            decode(char_buf, mark, len, sb, false);
            advance(len);
            char[] b = new char[sb.length()];
            sb.getChars(0, b.length, b, 0);
            callback.text(b, 0, b.length);
        } else {
            int start = mark;
            advance(len);
            callback.text(char_buf, start, len);
        }
    }

    /**
     * Appends buf[start..start+len) with its character references decoded. In an attribute value
     * (attr true) a named reference needs its ';', so URL parameters stay as they are.
     */
    private static void decode(char[] buf, int start, int len, StringBuilder out, boolean attr) {
        int end = start + len;
        for (int i = start; i < end; i++) {
            char c = buf[i];
            if (c == '&' && i + 1 < end) {
                int j = i + 1;
                int v = -1;
                if (buf[j] == '#') {
                    boolean hex = j + 1 < end && (buf[j + 1] == 'x' || buf[j + 1] == 'X');
                    int k = hex ? j + 2 : j + 1, d = k, n = 0;
                    // At most 8 digits are taken. The value must be below 0x110000, or the '&'
                    // stays literal. Example: "&#65;" and "&#x41" both give 'A'.
                    while (k < end && Character.digit(buf[k], hex ? 16 : 10) >= 0 && k - d < 8)
                        n = n * (hex ? 16 : 10) + Character.digit(buf[k++], hex ? 16 : 10);
                    if (k > d && n < 0x110000) {
                        v = n;
                        j = k;
                    }
                } else {
                    int k = j;
                    // The name is the longest run of up to 10 letters or digits, and the whole run
                    // must be an entity: "&ampx" stays literal. In an attribute, "?a=1&copy=2"
                    // also stays literal, because '=' and not ';' follows "copy".
                    while (k < end && Character.isLetterOrDigit(buf[k]) && k - j < 10)
                        k++;
                    Entity e = k > j ? entity(new String(buf, j, k - j)) : null;
                    if (e != null && !(attr && (k == end || buf[k] != ';'))) {
                        v = e.getData()[0];
                        j = k;
                    }
                }
                if (v >= 0) {
                    out.appendCodePoint(v);
                    // The loop's i++ then lands after the ';' if one follows, or on the first char
                    // after the digits or name. Example: in "&#65x" the next char copied is 'x'.
                    i = j < end && buf[j] == ';' ? j : j - 1;
                    continue;
                }
            }
            out.append(c);
        }
    }

    private static synchronized Entity entity(String name) {
        if (entities == null) {
            // Constructing a ParserDelegator loads Swing's built-in html32 DTD, so getDTD returns
            // it with its entities rather than an empty one. On an IOException, entities stays
            // null and the next call tries again.
            new ParserDelegator();
            try {
                entities = DTD.getDTD("html32");
            } catch (IOException ex) {
                return null;
            }
        }
        return entities.getEntity(name);
    }

    /** Lexes the tag in [mark, mark+end] and hands it to the callback. */
    private void tag(int end) throws IOException {
        boolean isEnd = at(1) == '/';
        int i = isEnd ? 2 : 1, stop = end;
        // "<br/>", "<br />" and '<a x="y"/>' close themselves, "<a href=/x/>" does not
        char c = at(end - 2);
        // Example: <br/> has c = 'r' and no '=', so it is self-closing. <a href=/x/> has c = 'x'
        // but contains '=', so the slash belongs to the value.
        boolean selfClosing = !isEnd && at(end - 1) == '/'
            && (end == 2 || isSpace(c) || c == '"' || c == '\'' || Character.isLetterOrDigit(c)
                && !new String(char_buf, mark + 1, end - 2).contains("="));
        if (selfClosing)
            stop--;
        int s = i;
        while (i < stop && !isSpace(at(i)) && at(i) != '/')
            i++;
        String raw = new String(char_buf, mark + s, i - s);
        // raw keeps the source case; nameId matches without case.
        int id = callback.nameId(raw, false);
        int count = 0;
        // The attributes of an end tag are not parsed.
        while (!isEnd && i < stop) {
            while (i < stop && (isSpace(at(i)) || at(i) == '/'))
                i++;
            s = i;
            while (i < stop && !isSpace(at(i)) && at(i) != '=' && at(i) != '/')
                i++;
            // Nothing name-like remains, for example at a stray '=', so the rest of the tag is
            // dropped.
            if (i == s)
                break;
            String name = new String(char_buf, mark + s, i - s);
            while (i < stop && isSpace(at(i)))
                i++;
            // An attribute without '=' gets the empty string as its value.
            String value = "";
            if (i < stop && at(i) == '=') {
                i++;
                while (i < stop && isSpace(at(i)))
                    i++;
                char q = i < stop ? at(i) : 0;
                if (q == '"' || q == '\'') {
                    s = ++i;
                    while (i < end && at(i) != q)
                        i++;
                } else {
                    s = i;
                    while (i < stop && !isSpace(at(i)))
                        i++;
                }
                sb.setLength(0);
                decode(char_buf, mark + s, i - s, sb, true);
                value = sb.toString();
                // Steps past the closing quote, or past the space that ended an unquoted value.
                i++;
            }
            if (count == attrIds.length) {
                int[] ids = new int[count * 2];
                String[] vals = new String[count * 2];
                System.arraycopy(attrIds, 0, ids, 0, count);
                System.arraycopy(attrValues, 0, vals, 0, count);
                attrIds = ids;
                attrValues = vals;
            }
            attrIds[count] = callback.nameId(name, true);
            attrValues[count++] = value;
        }
        // mark passes the '>' before the buffer is saved, so lexing resumes after the tag.
        advance(end + 1);

        char[] saved_buf = char_buf;
        int saved_mark = mark, saved_bufEnd = bufEnd;
        char_buf = NONE;
        mark = bufEnd = 0;
        // At the deeper level have() never reads and advance() counts no lines, so the callback's
        // content is lexed alone.
        lexerNestingLevel++;
        int state = 0;
        if (isEnd)
            callback.endTag(id, raw);
        else
            state = callback.startTag(id, raw, attrIds, attrValues, count, selfClosing);
        if (bufEnd > mark)
            lexLoop();
        // Set after the nested lexLoop, whose own tags may change lexerState and rawEnd; the
        // values set here apply to the outer buffer. End tags and self-closing tags such as
        // <script/> always return to markup.
        lexerState = selfClosing ? 0 : state;
        rawEnd = raw.toLowerCase();
        restoreBuffer(saved_buf, saved_mark, saved_bufEnd);
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }
}
