/*
 * Keeps a text node's characters together with the list of its line-break positions. setText is
 * the only place where text changes, and it rebuilds breakOffset each time, so every DOM edit
 * (setData, replaceData, splitText, reverseText) goes through it and ends in changed. isPre
 * decides which character marks a break and how that break is stored.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * A text node. Outside preformatted text the text is already collapsed. <code>breakOffset</code>
 * holds where a line may break: the index after each space, or, in preformatted text, minus the
 * index after each newline (a forced break).
 */
public class DTextNode extends DNode implements Text {

    char[] text;
    boolean isPre;
    /**
     * Holds exactly numBreaks entries in increasing position order.
     */
    int[] breakOffset;
    int numBreaks;

    DTextNode(DDocument doc, char[] text, boolean isPre) {
        super(doc);
        this.isPre = isPre;
        setText(text);
    }

    /**
     * Example: outside pre, "a b c" gives breaks {2, 4}; in pre, "a\nb" gives {-2}.
     */
    private void setText(char[] t) {
        text = t;
        int n = 0;
        // A scratch array sized to the text, which is the most breaks there can be; it is trimmed
        // to n below.
        int[] b = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            if (isPre ? t[i] == '\n' : t[i] == ' ')
                b[n++] = isPre ? -(i + 1) : i + 1;
        }
        breakOffset = new int[n];
        System.arraycopy(b, 0, breakOffset, 0, n);
        numBreaks = n;
        changed();
    }

    public int getLength() {
        return text.length;
    }

    /** True when the text holds nothing but spaces. */
    boolean isEmpty() {
        for (char c : text)
            if (c != ' ')
                return false;
        return true;
    }

    /** Reverses the text, for right-to-left BDO. */
    void reverseText() {
        // Goes through setText, so the breaks are recomputed for the reversed text: "ab c" becomes
        // "c ba" with break {2}.
        char[] t = new char[text.length];
        for (int i = 0; i < t.length; i++)
            t[i] = text[t.length - 1 - i];
        setText(t);
    }

    public String toString() {
        return new String(text);
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeValue() {
        return getData();
    }

    public void setNodeValue(String v) {
        setData(v);
    }

    public String getData() {
        return new String(text);
    }

    public void setData(String data) {
        setText(data.toCharArray());
    }

    private void range(int offset, int count) {
        // offset may equal the length, and a count past the end is allowed and clipped by the
        // callers.
        if (offset < 0 || count < 0 || offset > text.length)
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "bad offset");
    }

    public String substringData(int offset, int count) {
        range(offset, count);
        // Example: "hello" with offset 3 and count 10 gives "lo".
        return new String(text, offset, Math.min(count, text.length - offset));
    }

    public void appendData(String arg) {
        setData(getData() + arg);
    }

    public void insertData(int offset, String arg) {
        replaceData(offset, 0, arg);
    }

    public void deleteData(int offset, int count) {
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) {
        range(offset, count);
        String s = getData();
        // The tail starts at min(length, offset + count), so a long count deletes to the end.
        // Example: "hello" with replaceData(1, 2, "XY") gives "hXYlo".
        setData(s.substring(0, offset) + arg + s.substring(Math.min(s.length(), offset + count)));
    }

    public Text splitText(int offset) {
        range(offset, 0);
        // The new node takes the tail and the same isPre; offset equal to the length gives an
        // empty node.
        DTextNode t = new DTextNode(doc, getData().substring(offset).toCharArray(), isPre);
        setData(getData().substring(0, offset));
        // A detached node still splits, but the new node is returned without being placed in any
        // tree.
        if (parent != null)
            parent.insertDChildBefore(t, next);
        return t;
    }

    public boolean isElementContentWhitespace() {
        return false;
    }

    public String getWholeText() {
        return getData();
    }

    public Text replaceWholeText(String content) {
        setData(content);
        return this;
    }
}
