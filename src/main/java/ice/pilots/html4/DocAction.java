package ice.pilots.html4;

/** Skeleton: filled by the scripting issue. */
abstract class DocAction {
    DocAction(DDocument doc, int docId) { throw new UnsupportedOperationException("skeleton"); }
    protected abstract void doit(DDocument doc);
    void postToEventThread(int delay) { throw new UnsupportedOperationException("skeleton"); }
}
