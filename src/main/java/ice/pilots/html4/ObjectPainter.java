package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Shows a replaced element (an image, a form control, an embedded component) in its ObjectBox.
 * draw paints at the box's origin; a painter that is an AWT component shows itself.
 */
public interface ObjectPainter {
    void draw(Graphics g);

    void onElementAttrChange(DElement element, DAttr attr);

    void setBox(ObjectBox box);

    int getPrefWidth();

    int getPrefHeight();

    void setPainterSize(int width, int height);

    void dispose();
}
