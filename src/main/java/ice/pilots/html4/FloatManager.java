package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class FloatManager {
    FloatManager(int left, int right) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getFirstFloater() { throw new UnsupportedOperationException("skeleton"); }
    int skipTill(int width) { throw new UnsupportedOperationException("skeleton"); }
}
