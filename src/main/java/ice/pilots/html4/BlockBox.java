package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class BlockBox extends CSSBox {
    BlockBox(DElement elem, CSSAttribs css, CSSLayout layout, byte type) { throw new UnsupportedOperationException("skeleton"); }
    CSSBox findChildByIndex(int type, int index) { throw new UnsupportedOperationException("skeleton"); }
}
