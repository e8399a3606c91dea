package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
class CSSRect {
    int bottom;
    int left;
    int right;
    int top;
}
