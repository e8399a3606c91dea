package ice.pilots.html4;

import java.util.Vector;

/** Skeleton: filled by the CSS issue. */
class CSSCounters {
    CSSCounters() { throw new UnsupportedOperationException("skeleton"); }
    void clear() { throw new UnsupportedOperationException("skeleton"); }
    String getCounterValue(String name, boolean all, String sep, int style) { throw new UnsupportedOperationException("skeleton"); }
    void incCounters(Vector v) { throw new UnsupportedOperationException("skeleton"); }
    void removeCounters(Vector v) { throw new UnsupportedOperationException("skeleton"); }
    void resetCounters(Vector v) { throw new UnsupportedOperationException("skeleton"); }
    void updateCounters(Vector v) { throw new UnsupportedOperationException("skeleton"); }
}
