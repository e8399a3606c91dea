package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
public class ObjectBox extends CSSBox {
    ObjectBox(ObjectPainter painter, CSSLayout layout) { throw new UnsupportedOperationException("skeleton"); }
    public boolean checkIfVisible() { throw new UnsupportedOperationException("skeleton"); }
    public CSSAttribs getCSSAttribs() { throw new UnsupportedOperationException("skeleton"); }
    DNode getDomNode(int x, int y) { throw new UnsupportedOperationException("skeleton"); }
    void onBoxFocusChange(DNode node, int type) { throw new UnsupportedOperationException("skeleton"); }
    void updatePainterColors() { throw new UnsupportedOperationException("skeleton"); }
}
