package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. The type of StormData.fontCache. */
class FontCache {
    void setMinFontSize(int size) { throw new UnsupportedOperationException("skeleton"); }
    void setBaseFontSize(int size) { throw new UnsupportedOperationException("skeleton"); }
    void setBaseFontFamily(String family) { throw new UnsupportedOperationException("skeleton"); }
}
