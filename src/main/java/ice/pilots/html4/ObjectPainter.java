package ice.pilots.html4;

import java.awt.Graphics;

/** Implemented by the painters of embedded objects and form controls. */
public interface ObjectPainter {
    void draw(Graphics g);
    void onElementAttrChange(DElement element, DAttr attr);
    void setBox(ObjectBox box);
}
