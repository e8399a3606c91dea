package ice.pilots.html4;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Vector;

import javax.swing.SwingUtilities;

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

    /**
     * The node's control took the keyboard focus its own way, as with a click: it becomes the
     * focused element, and one before it that still has its focus style, such as a link, gets blur.
     */
    void setFocusedElement(DNode node) {
        if (focused != null && focused != node && layout.focusedBox == layout.findCSSBox(focused)) {
            layout.doc.processEvent(22, focused);
        }
        focused = node;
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

    /** Whether the keyboard focus is anywhere in the document's pane. */
    boolean isFrameFocused() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return layout.docPane != null && layout.docPane.getPaneComponent() != null && owner != null
            && SwingUtilities.isDescendingFrom(owner, layout.docPane.getPaneComponent());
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

    /**
     * Gives the keyboard focus to the focused element's component, or to the document's pane for
     * an element without one, such as a link.
     */
    public boolean requestFocus() {
        if (focused instanceof DElement) {
            ObjectPainter op = layout.getObjectPool().getNodePainter((DElement) focused);
            if (op instanceof Component) {
                ((Component) op).requestFocus();
                return true;
            }
            if (layout.docPane != null && layout.docPane.getPaneComponent() != null) {
                layout.docPane.getPaneComponent().requestFocus();
                return true;
            }
        }
        return false;
    }
}
