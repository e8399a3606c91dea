package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class TextBox extends CSSBox {
    TextBox(DTextNode node, CSSLayout layout) { throw new UnsupportedOperationException("skeleton"); }
    int getCharIndexOfWordAbsolute(int index) { throw new UnsupportedOperationException("skeleton"); }
    int getCharacterIndex(int index, boolean word) { throw new UnsupportedOperationException("skeleton"); }
    int getRenderedLineNumber(int index) { throw new UnsupportedOperationException("skeleton"); }
    char[] getText() { throw new UnsupportedOperationException("skeleton"); }
}
