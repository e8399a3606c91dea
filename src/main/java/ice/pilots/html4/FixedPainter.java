/*
 * Places each fixed box against the viewport size rather than the document: its offsets resolve
 * against the viewport, then the box is laid out and positioned from them.
 */
package ice.pilots.html4;

/**
 * The fixed boxes, laid out against the viewport and painted over the document at their place
 * in it, whatever the scroll position.
 */
class FixedPainter extends FloatPainter {

    boolean isEmpty() {
        return boxes.isEmpty();
    }

    void layout(int width, int height) {
        for (int i = 0; i < boxes.size(); i++) {
            PositionedBox pb = (PositionedBox) boxes.elementAt(i);
            CSSAttribs css = pb.css;
            // An offset that is not given stays UNSET; left and right resolve against the width,
            // top and bottom against the height.
            int l = css.left == CSSBox.UNSET ? CSSBox.UNSET : CSSBox.getValueOrPercentage(css.percentage_flag, 16, css.left, width);
            int r = css.right == CSSBox.UNSET ? CSSBox.UNSET : CSSBox.getValueOrPercentage(css.percentage_flag, 131072, css.right, width);
            int t = css.top == CSSBox.UNSET ? CSSBox.UNSET : CSSBox.getValueOrPercentage(css.percentage_flag, 524288, css.top, height);
            int b = css.bottom == CSSBox.UNSET ? CSSBox.UNSET : CSSBox.getValueOrPercentage(css.percentage_flag, 4, css.bottom, height);
            pb.calcMinMaxWidths();
            int avail = width - CSSBox.len(l) - CSSBox.len(r);
            if (css.width == CSSBox.UNSET) {
                // Without a set width the box shrinks to fit, with the minimum applied last, so a
                // box whose minWidth exceeds the room keeps its minWidth.
                avail = Math.max(pb.minWidth, Math.min(avail, pb.maxWidth));
            }
            pb.layout(avail, height);
            // Left wins over right: with right 20, viewport 800 and a box 300 wide, ox is 800 - 20
            // - 300 = 480, and with neither it is 0; top and bottom work the same way.
            pb.ox = l != CSSBox.UNSET ? l : r != CSSBox.UNSET ? width - r - pb.width : 0;
            pb.oy = t != CSSBox.UNSET ? t : b != CSSBox.UNSET ? height - b - pb.height : 0;
        }
    }
}
