package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class FloatBox extends CSSBox {
    CSSBox getBlock() { throw new UnsupportedOperationException("skeleton"); }
}
