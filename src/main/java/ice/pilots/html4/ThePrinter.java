package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.storm.Viewport;

/** Skeleton: filled by the printing issue. */
class ThePrinter extends StormPrinter {
    ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) { throw new UnsupportedOperationException("skeleton"); }
    ThePrinter(CSSLayout layout, Viewport vp) { throw new UnsupportedOperationException("skeleton"); }
    CSSLayout getCSSLayout() { throw new UnsupportedOperationException("skeleton"); }
}
