package ice.pilots.html4;

/**
 * The clip rectangle of a box, in pixels from its origin.
 */
class CSSRect {

    int top;
    int right;
    int bottom;
    int left;
}
