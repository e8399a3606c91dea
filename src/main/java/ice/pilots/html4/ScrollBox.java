package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A block whose overflow is not visible: its floats stay inside it, and what does not fit its
 * height is cut off.
 */
class ScrollBox extends BlockBox {

    ScrollBox(DElement elem, CSSAttribs css, CSSLayout layout) {
        super(elem, css, layout, (byte) 1);
    }

    void layout(int maxWidth, int maxHeight, FloatManager outer) {
        FloatManager fm = new FloatManager(0, maxWidth);
        super.layout(maxWidth, maxHeight, fm);
        if (css.height == UNSET) {
            height += fm.skipTill(maxWidth);
        }
        outer.setFlowEnd(outer.oy + height);
    }

    public void paint(Graphics g) {
        Graphics cg = g.create();
        cg.clipRect(ox, oy, width, height);
        super.paint(cg);
        cg.dispose();
    }
}
