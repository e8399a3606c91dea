package ice.pilots.html4;

/** Skeleton: filled by the boxes and layout issue. */
class RefreshEvent {
    Object _loadSessionTag;
    RefreshEvent(CSSLayout layout) { throw new UnsupportedOperationException("skeleton"); }
    void postToEventThread(long delay) { throw new UnsupportedOperationException("skeleton"); }
}
