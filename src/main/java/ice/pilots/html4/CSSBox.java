package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/** Skeleton: filled by the boxes and layout issue. */
public class CSSBox {
    CSSAttribs css;
    CSSLayout cssLayout;
    int dynamic;
    int height;
    int maxWidth;
    int minWidth;
    CSSBox next;
    int ox;
    int oy;
    CSSBox parentBox;
    int width;
    static int getValueOrPercentage(int flags, int bit, int value, int base) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox addChild(CSSBox box) { throw new UnsupportedOperationException("skeleton"); }
    void applyDynamicStyle(int type) { throw new UnsupportedOperationException("skeleton"); }
    void calcMinMaxWidths() { throw new UnsupportedOperationException("skeleton"); }
    void dispose() { throw new UnsupportedOperationException("skeleton"); }
    public void findAbsolutePosition(Point p) { throw new UnsupportedOperationException("skeleton"); }
    void findBoundingBox(Rectangle r) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getBoxAt(int x, int y, Point p) { throw new UnsupportedOperationException("skeleton"); }
    int getCount(int type, Point p) { throw new UnsupportedOperationException("skeleton"); }
    DNode getDomNode() { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getFirstChild() { throw new UnsupportedOperationException("skeleton"); }
    CSSBox getParentBox() { throw new UnsupportedOperationException("skeleton"); }
    int getStartingCharacterOffset() { throw new UnsupportedOperationException("skeleton"); }
    String getText(int type, int index, AccessPosition pos) { throw new UnsupportedOperationException("skeleton"); }
    int getType() { throw new UnsupportedOperationException("skeleton"); }
    void layout(int maxWidth, int maxHeight, FloatManager fm) { throw new UnsupportedOperationException("skeleton"); }
    void loadBackgroundImage(DDocument doc) { throw new UnsupportedOperationException("skeleton"); }
    void notifyChildrenGenerated() { throw new UnsupportedOperationException("skeleton"); }
    public void paint(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
    void paintBackground(Graphics g, Rectangle r, int a, int b, int c, int d, int e) { throw new UnsupportedOperationException("skeleton"); }
    void propagateVisibility(short visibility, boolean inflow) { throw new UnsupportedOperationException("skeleton"); }
    void setParentBox(CSSBox parent) { throw new UnsupportedOperationException("skeleton"); }
}
