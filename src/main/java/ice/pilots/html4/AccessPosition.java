package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class AccessPosition {
    int _characterInDoc;
    int _maxCharacters;
    int _maxSentences;
    int _maxWords;
    boolean _needsReview;
    int _sentenceInDoc;
    int _wordInDoc;
}
