package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Dimension;
import java.awt.Graphics;

/** Skeleton: filled by the printing issue. */
class ThePrinter implements StormPrinter {
    ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) { throw new UnsupportedOperationException("skeleton"); }
    ThePrinter(CSSLayout layout, Viewport vp) { throw new UnsupportedOperationException("skeleton"); }
    CSSLayout getCSSLayout() { throw new UnsupportedOperationException("skeleton"); }
    public Dimension getDimension() { throw new UnsupportedOperationException("skeleton"); }
    public int getPageCount() { throw new UnsupportedOperationException("skeleton"); }
    public int getPageIndex() { throw new UnsupportedOperationException("skeleton"); }
    public void setPageIndex(int pageIndex) { throw new UnsupportedOperationException("skeleton"); }
    public void printPage(Graphics g, int pageIndex) { throw new UnsupportedOperationException("skeleton"); }
    public void dispose() { throw new UnsupportedOperationException("skeleton"); }
}
