package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * The relatively and absolutely positioned boxes of a layout, as a tree of PositionedBoxes by
 * containment and z-index; maxWidth and maxHeight are the extent of the absolute ones.
 */
class BoxList {
    int maxHeight;
    int maxWidth;
    private final PositionedBox root = new PositionedBox(true, null, this);

    /** Adds the box under the positioned box that contains parentBox, or at the top. */
    void addChild(CSSBox box, CSSBox parentBox) {
        PositionedBox owner = null;
        for (CSSBox b = parentBox; b != null && owner == null; b = b.parentBox) {
            if (b instanceof PositionedBox) {
                owner = root.findBox(b);
            }
        }
        (owner == null ? root : owner).add(box, parentBox);
    }

    void clear() {
        root.clear();
        maxWidth = maxHeight = 0;
    }

    CSSBox findCSSBox(DNode node) {
        return root.findCSSBox(node);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        return root.getBoxAtInternal(x, y, pt);
    }

    void layout(CSSBox top) {
        maxWidth = maxHeight = 0;
        root.layout(top);
    }

    void paint(Graphics g) {
        root.paintTree(g);
    }
}
