package ice.pilots.html4;

import java.awt.Component;
import java.util.Vector;

/**
 * The focusable elements of a document in document order (links, fields, areas of image maps)
 * and the one that has the focus.
 */
public class FocusManager {
    private final CSSLayout layout;
    private final Vector elements = new Vector();
    private DNode focused;

    FocusManager(CSSLayout layout) {
        this.layout = layout;
    }

    void clearElements() {
        elements.removeAllElements();
    }

    void registerNewElement(CSSBox box, DElement elem) {
        if (!elements.contains(elem)) {
            elements.addElement(elem);
        }
    }

    /** A focused element that is no longer laid out loses the focus. */
    void layoutComplete() {
        if (focused != null && !elements.contains(focused)) {
            focused = null;
        }
    }

    DNode getFocusedElement() {
        return focused;
    }

    /** Focuses the node again after a new layout, with its focus style. */
    void setFocusedBox(DNode node) {
        if (!elements.contains(node)) {
            return;
        }
        focused = node;
        CSSBox box = layout.findCSSBox(node);
        layout.focusedBox = box;
        if (box != null) {
            box.applyDynamicStyle(21);
        }
    }

    /** Whether the document's pane has the keyboard focus. */
    boolean isFrameFocused() {
        return layout.docPane != null && layout.docPane.getPaneComponent() != null
            && layout.docPane.getPaneComponent().hasFocus();
    }

    /**
     * Moves the focus to the next (or previous) focusable element, sending blur and focus;
     * returns false past the last one, where the focus leaves the document.
     */
    boolean moveFocus(boolean forward) {
        int i = focused == null ? (forward ? -1 : elements.size()) : elements.indexOf(focused);
        i += forward ? 1 : -1;
        DNode old = focused;
        focused = i >= 0 && i < elements.size() ? (DNode) elements.elementAt(i) : null;
        if (old != null) {
            layout.doc.processEvent(22, old);
        }
        if (focused == null) {
            return false;
        }
        layout.doc.processEvent(21, focused);
        requestFocus();
        return true;
    }

    /** Gives the keyboard focus to the focused element's component, if it has one. */
    public boolean requestFocus() {
        if (focused instanceof DElement) {
            ObjectPainter op = layout.getObjectPool().getNodePainter((DElement) focused);
            if (op instanceof Component) {
                ((Component) op).requestFocus();
                return true;
            }
        }
        return false;
    }
}
