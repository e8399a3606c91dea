package ice.pilots.html4;

/** Skeleton: filled by the frames and refresh issue. */
class RefreshItem {
    RefreshItem(DDocument doc, String url, int millis) { throw new UnsupportedOperationException("skeleton"); }
    void postToEventThread(int delay) { throw new UnsupportedOperationException("skeleton"); }
}
