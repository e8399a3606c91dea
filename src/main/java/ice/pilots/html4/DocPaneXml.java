package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Component;

/** Skeleton: filled by the AWT view issue. */
abstract class DocPaneXml implements DocPane {
    abstract void bind(ThePilot pilot, CSSLayout layout);
    abstract Component createFramesDividerComponent();
    abstract void do_clear();
    abstract Component getPaneComponent();
    abstract void init(int scrollType);
    abstract boolean isVisibleOnScreen(int y, int height);
    abstract void reqRepaint();
    abstract void revalidate();
    abstract void updateScrollbars(boolean rtl);
    ObjectPainter createPainter(DElement elem) { throw new UnsupportedOperationException("skeleton"); }
}
