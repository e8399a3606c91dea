package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * The document's default view: where its nodes are laid out, its focus manager and its frames.
 */
public class TheView {
    private final DDocument doc;
    private final CSSLayout layout;
    private final FocusManager focusManager;
    /** The viewports of the document's frames and iframes, in order. */
    final Vector frames = new Vector();

    TheView(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
        FocusManager fm = layout.getFocusManager();
        if (fm == null) {
            fm = new FocusManager(layout);
            layout.setFocusManager(fm);
        }
        focusManager = fm;
    }

    /** The bounds of the node's box in the document, empty when it has none. */
    void findBoundingBox(DTextNode node, Rectangle r) {
        CSSBox box = layout.findCSSBox(node);
        if (box == null) {
            r.setBounds(0, 0, 0, 0);
        } else {
            box.findBoundingBox(r);
        }
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    void updateFrameList() {
        frames.removeAllElements();
        if (doc.pilot != null) {
            for (Viewport v = doc.pilot.getPilotViewport().getFirstChild(); v != null; v = v.getNextSibling()) {
                frames.addElement(v);
            }
        }
    }
}
