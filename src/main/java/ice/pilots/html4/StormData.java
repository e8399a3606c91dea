package ice.pilots.html4;

import ice.storm.StormBase;
import ice.util.net.CookieSet;

/** Skeleton: filled by the CSS issue. */
class StormData {
    FontCache fontCache;
    static StormData get(StormBase base) { throw new UnsupportedOperationException("skeleton"); }
    CookieSet getCookieSet() { throw new UnsupportedOperationException("skeleton"); }
    boolean getLoadSingleOnly() { throw new UnsupportedOperationException("skeleton"); }
}
