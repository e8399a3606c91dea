package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
class CSSMatcher {
    CSSMatcher(String media, StormData sdata, DDocument doc) { throw new UnsupportedOperationException("skeleton"); }
    void build() { throw new UnsupportedOperationException("skeleton"); }
    CSSBox createCSSBox(DElement elem, CSSBox parent, CSSLayout layout) { throw new UnsupportedOperationException("skeleton"); }
}
