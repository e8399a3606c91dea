package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class ScrollBox extends CSSBox {
}
