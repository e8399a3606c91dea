package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class InlineBox extends CSSBox {
    CSSBox first;
    int relX;
    int relY;
    CSSBox inline2Block() { throw new UnsupportedOperationException("skeleton"); }
}
