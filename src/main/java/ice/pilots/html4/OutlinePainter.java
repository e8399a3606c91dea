package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Paints positioned boxes where they are laid out, and the outlines of the boxes painted, after
 * everything else.
 */
class OutlinePainter {
    private final Vector outlines = new Vector();

    void clear() {
        outlines.removeAllElements();
    }

    /** Paints the box with its border box at x, y of g. */
    void drawBox(Graphics g, CSSBox box, int x, int y) {
        g.translate(x - box.ox, y - box.oy);
        box.paint(g);
        g.translate(box.ox - x, box.oy - y);
    }

    /** Keeps the outline of the box, whose border box is at r in the document. */
    void addOutline(CSSBox box, Rectangle r) {
        outlines.addElement(r);
        outlines.addElement(box);
    }

    void paint(Graphics g) {
        for (int i = 0; i + 1 < outlines.size(); i += 2) {
            Rectangle r = (Rectangle) outlines.elementAt(i);
            CSSBox box = (CSSBox) outlines.elementAt(i + 1);
            int w = box.css.outline_width;
            g.setColor(box.css.outline_color);
            g.fillRect(r.x - w, r.y - w, r.width + 2 * w, w);
            g.fillRect(r.x - w, r.y + r.height, r.width + 2 * w, w);
            g.fillRect(r.x - w, r.y, w, r.height);
            g.fillRect(r.x + r.width, r.y, w, r.height);
        }
    }
}
