package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class ObjectPool {
    ObjectPool(ThePilot pilot) { throw new UnsupportedOperationException("skeleton"); }
    void beginCreating() { throw new UnsupportedOperationException("skeleton"); }
    ObjectPainter createEmbeddedObjectPainter(DElement elem, CSSBox box) { throw new UnsupportedOperationException("skeleton"); }
    void dispose() { throw new UnsupportedOperationException("skeleton"); }
    void endCreating() { throw new UnsupportedOperationException("skeleton"); }
    void fireOutstandingImagesEvent() { throw new UnsupportedOperationException("skeleton"); }
    ObjectPainter getNodePainter(DElement elem) { throw new UnsupportedOperationException("skeleton"); }
    void stopImageLoading() { throw new UnsupportedOperationException("skeleton"); }
}
