package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
class CSSManager {
    static DStyleSheet getUserStyle(StormData sdata) { throw new UnsupportedOperationException("skeleton"); }
}
