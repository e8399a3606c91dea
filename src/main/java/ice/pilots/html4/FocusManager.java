package ice.pilots.html4;

/** Skeleton: filled by the focus issue. */
public class FocusManager {
    void clearElements() { throw new UnsupportedOperationException("skeleton"); }
    DNode getFocusedElement() { throw new UnsupportedOperationException("skeleton"); }
    boolean isFrameFocused() { throw new UnsupportedOperationException("skeleton"); }
    void layoutComplete() { throw new UnsupportedOperationException("skeleton"); }
    void registerNewElement(CSSBox box, DElement elem) { throw new UnsupportedOperationException("skeleton"); }
    public boolean requestFocus() { throw new UnsupportedOperationException("skeleton"); }
    void setFocusedBox(DNode node) { throw new UnsupportedOperationException("skeleton"); }
    boolean moveFocus(boolean forward) { throw new UnsupportedOperationException("skeleton"); }
}
