package ice.dombase;

/**
 * Receives the tokens that {@link LexBase} finds. Text and attribute buffers are valid only during
 * the call.
 */
public interface LexCallback {

    /** Id of a tag (attribute false) or attribute (true) name, matched without case. */
    int nameId(String name, boolean attribute);

    /**
     * Returns 0 when the content that follows is lexed as markup, 1 when it is raw text up to the
     * matching end tag, 2 when it is raw text with character references decoded.
     */
    int startTag(int tagId, String rawName, int[] attrIds, String[] attrValues, int attrCount,
                 boolean selfClosing);

    /**
     * End tags come with no attributes.
     */
    void endTag(int tagId, String rawName);

    /**
     * One text run may arrive over several calls, e.g. split at a '<' that starts no tag.
     */
    void text(char[] buf, int start, int len);

    /**
     * Called once, after all input is lexed.
     */
    void endOfInput();
}
