package ice.pilots.html4;

import java.awt.Rectangle;

/** Skeleton: filled by the AWT view issue. */
public class TheView {
    TheView(DDocument doc, CSSLayout layout) { throw new UnsupportedOperationException("skeleton"); }
    void findBoundingBox(DTextNode node, Rectangle r) { throw new UnsupportedOperationException("skeleton"); }
    public FocusManager getFocusManager() { throw new UnsupportedOperationException("skeleton"); }
    void updateFrameList() { throw new UnsupportedOperationException("skeleton"); }
}
