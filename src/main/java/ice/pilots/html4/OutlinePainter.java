package ice.pilots.html4;

import java.awt.Graphics;

/** Skeleton: filled by the boxes and layout issue. */
class OutlinePainter {
    OutlinePainter() { throw new UnsupportedOperationException("skeleton"); }
    void clear() { throw new UnsupportedOperationException("skeleton"); }
    void drawBox(Graphics g, CSSBox box, int x, int y) { throw new UnsupportedOperationException("skeleton"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
}
