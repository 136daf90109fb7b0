package ice.pilots.html4;

/**
 * Data shared by the documents of one pilot: the font cache that every CSSAttribs reads its fonts
 * from.
 */
class StormData {
    /**
     * One cache per pilot, so its documents share the fonts they load.
     */
    final FontCache fontCache = new FontCache();
}
