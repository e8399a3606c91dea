package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Component;

/** Skeleton: filled by the Swing toolkit issue. */
class DocView {
    void checkAwtTree(ObjectBox box, Component comp) { throw new UnsupportedOperationException("skeleton"); }
    boolean onComponentEvent(Component comp, AWTEvent e, Component target) { throw new UnsupportedOperationException("skeleton"); }
}
