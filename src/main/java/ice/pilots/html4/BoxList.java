package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/** Skeleton: filled by the boxes and layout issue. */
class BoxList {
    int maxHeight;
    int maxWidth;
    BoxList() { throw new UnsupportedOperationException("skeleton"); }
    void addChild(CSSBox box, CSSBox parent) { throw new UnsupportedOperationException("skeleton"); }
    void clear() { throw new UnsupportedOperationException("skeleton"); }
    CSSBox findCSSBox(DNode node) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getBoxAt(int x, int y, Point p) { throw new UnsupportedOperationException("skeleton"); }
    void layout(CSSBox top) { throw new UnsupportedOperationException("skeleton"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
}
