package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class FixedPainter extends FloatPainter {
    boolean isEmpty() { throw new UnsupportedOperationException("skeleton"); }
    void layout(int width, int height) { throw new UnsupportedOperationException("skeleton"); }
}
