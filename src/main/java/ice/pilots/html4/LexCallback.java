package ice.pilots.html4;

/**
 * The HTML lexer's callback: the tokens, and the progress of reading the source.
 */
interface LexCallback extends ice.dombase.LexCallback {

    /** detail describes the chars just read; it is reused, so it is copied at once. */
    void progress(int charsReadSoFar, ProgressDetail detail);
}
