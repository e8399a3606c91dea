package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * Paints and hit tests boxes out of the flow in z-index order: the floats a FloatManager placed
 * (at their place in the document) and, for FixedPainter, fixed boxes (at their own ox, oy).
 */
class FloatPainter {
    final Vector boxes = new Vector();

    FloatPainter() {
    }

    /** Adds the box, and the floats placed after it when it is a float. */
    void add(CSSBox box) {
        for (CSSBox b = box; b != null; b = (b instanceof FloatBox) ? ((FloatBox) b).nextFloat : null) {
            int i = boxes.size();
            while (i > 0 && ((CSSBox) boxes.elementAt(i - 1)).css.z_index > b.css.z_index) {
                i--;
            }
            boxes.insertElementAt(b, i);
        }
    }

    void clear() {
        boxes.removeAllElements();
    }

    CSSBox getFirst() {
        return boxes.isEmpty() ? null : (CSSBox) boxes.elementAt(0);
    }

    void paintNegativeZ_Indices(Graphics g) {
        paint(g, true);
    }

    void paintPositiveZ_Indices(Graphics g) {
        paint(g, false);
    }

    private void paint(Graphics g, boolean negative) {
        for (int i = 0; i < boxes.size(); i++) {
            CSSBox b = (CSSBox) boxes.elementAt(i);
            if ((b.css.z_index < 0) == negative) {
                if (b instanceof FloatBox) {
                    Point p = new Point();
                    b.findAbsolutePosition(p);
                    g.translate(p.x, p.y);
                    ((FloatBox) b).getBlock().paint(g);
                    g.translate(-p.x, -p.y);
                } else {
                    b.paint(g);
                }
            }
        }
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        for (int i = boxes.size() - 1; i >= 0; i--) {
            CSSBox b = (CSSBox) boxes.elementAt(i);
            CSSBox hit;
            if (b instanceof FloatBox) {
                Point p = new Point();
                b.findAbsolutePosition(p);
                CSSBox block = ((FloatBox) b).getBlock();
                hit = block.getBoxAt(x - p.x - block.ox, y - p.y - block.oy, pt);
            } else {
                hit = b.getBoxAt(x - b.ox, y - b.oy, pt);
            }
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
