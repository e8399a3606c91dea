package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class ButtonBox extends CSSBox {
    CSSBox getBlock() { throw new UnsupportedOperationException("skeleton"); }
}
