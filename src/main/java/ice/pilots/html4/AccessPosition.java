package ice.pilots.html4;

/**
 * Character, word and sentence index in the document of the text last read through the
 * accessibility API.
 */
class AccessPosition {
    /**
     * Each is zero until set and counts from the start of the document.
     */
    int _characterInDoc, _wordInDoc, _sentenceInDoc;
}
