package ice.pilots.html4.awt;

import ice.pilots.html4.ThePilot;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Scrollbar;

/** Skeleton: filled by the AWT view issue. */
class DocView {
    DocPanel _panePanel;
    boolean enableTextSelection;
    Scrollbar hbar;
    long repaintTimeout;
    int validateTreeNesting;
    Scrollbar vbar;
    boolean canScroll(int x, int y) { throw new UnsupportedOperationException("skeleton"); }
    void docClearSelection() { throw new UnsupportedOperationException("skeleton"); }
    boolean docContainsFixedBoxes() { throw new UnsupportedOperationException("skeleton"); }
    void docLayout(int width, int height) { throw new UnsupportedOperationException("skeleton"); }
    void docPaint(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
    void docPaintFixed(Graphics g) { throw new UnsupportedOperationException("skeleton"); }
    void docPostLayout() { throw new UnsupportedOperationException("skeleton"); }
    void docSetSelection(int x1, int y1, int x2, int y2) { throw new UnsupportedOperationException("skeleton"); }
    boolean doesAutoRepaint() { throw new UnsupportedOperationException("skeleton"); }
    int getDocHeight() { throw new UnsupportedOperationException("skeleton"); }
    int getDocWidth() { throw new UnsupportedOperationException("skeleton"); }
    ThePilot getPilot() { throw new UnsupportedOperationException("skeleton"); }
    boolean isPilotDisposed() { throw new UnsupportedOperationException("skeleton"); }
    boolean onComponentEvent(Component c, AWTEvent e) { throw new UnsupportedOperationException("skeleton"); }
    void postShowChildren(DocPanel panel) { throw new UnsupportedOperationException("skeleton"); }
    void setScrollPosition(int x, int y) { throw new UnsupportedOperationException("skeleton"); }
}
