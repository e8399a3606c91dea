package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/** Skeleton: filled by the boxes and layout issue. */
class FloatPainter {
    FloatPainter() { throw new UnsupportedOperationException("skeleton"); }
    void add(CSSBox box) { throw new UnsupportedOperationException("skeleton"); }
    void clear() { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getBoxAt(int x, int y, Point p) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getFirst() { throw new UnsupportedOperationException("skeleton"); }
    void paintNegativeZ_Indices(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
    void paintPositiveZ_Indices(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
}
