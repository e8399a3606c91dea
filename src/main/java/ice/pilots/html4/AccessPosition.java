package ice.pilots.html4;

/**
 * The caret of text access: the index of the character, word and sentence it is at, and the
 * counts of the document, which are counted again when _needsReview is set.
 */
class AccessPosition {
    int _characterInDoc;
    int _wordInDoc;
    int _sentenceInDoc;
    int _maxCharacters;
    int _maxWords;
    int _maxSentences;
    boolean _needsReview = true;
}
