package ice.pilots.html4;

import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.storm.ViewportLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Vector;

import javax.swing.RootPaneContainer;

/**
 * The frames of a frameset page. Each FRAMESET splits its area into rows and columns, filled
 * row by row with its frames (child viewports) and nested framesets, with the divider of each
 * child in the gap after it. The frames share the container of the page's viewport; while the
 * page is shown this is the container's layout manager, unless the page is itself in a frame
 * of a frameset page, whose layout lays this one out.
 */
class FramesetData implements LayoutManager {

    /** A FRAMESET: its rows and columns (CoordsList values and types), children and sizes. */
    static class Set {
        final DElement elem;
        final Set parent;
        int[] rows, rowTypes, cols, colTypes;
        /** Viewports and Sets, with the divider of each. */
        final Vector children = new Vector();
        final Vector dividers = new Vector();
        /** Not placed: its parent had no room for it. */
        boolean rejected;
        /** The pixel sizes of the last layout. */
        int[] rowSizes = new int[0], colSizes = new int[0];

        Set(DElement elem, Set parent) {
            this.elem = elem;
            this.parent = parent;
        }
    }

    private final ThePilot pilot;
    private final Container container;
    private Set root, current;
    private LayoutManager replaced;
    private volatile boolean disposed;

    FramesetData(ThePilot pilot) {
        this.pilot = pilot;
        Container c = pilot.getViewportContainer();
        // A Swing window holds and lays out its children in its content pane.
        container = c instanceof RootPaneContainer ? ((RootPaneContainer) c).getContentPane() : c;
    }

    void beginFrameset(DElement fs, int[] rows, int[] rowTypes, int[] cols, int[] colTypes, FramesDivider div, String name) {
        Set set = new Set(fs, current);
        if (current == null) {
            root = set;
        }
        else if (!add(set, div)) {
            set.rejected = true;
        }
        set.rows = rows;
        set.rowTypes = rowTypes;
        set.cols = cols;
        set.colTypes = colTypes;
        // The walk ends a frameset without children with no endFrameset.
        if (fs.getFirstDChild() != null) {
            current = set;
        }
    }

    /** False when the frameset has no cell left for the frame. */
    boolean addFramesetChild(Viewport vp, FramesDivider div) {
        return current != null && add(vp, div);
    }

    private boolean add(Object child, FramesDivider div) {
        Set set = current;
        if (set.rejected || set.children.size() >= set.rows.length * set.cols.length) {
            return false;
        }
        set.children.addElement(child);
        set.dividers.addElement(div);
        div.data = this;
        div.set = set;
        if (div.comp != null && container != null) {
            container.add(div.comp);
        }
        return true;
    }

    /** Once the outermost frameset ends, its frames are laid out. */
    void endFrameset() {
        if (current == null) {
            return;
        }
        current = current.parent;
        if (current == null && container != null) {
            if (container.getLayout() instanceof ViewportLayoutManager) {
                replaced = container.getLayout();
                container.setLayout(this);
            }
            relayout();
        }
    }

    /** The FRAMESET got new rows or cols. */
    void updateFramesetInfo(DElement fs, int[] rows, int[] rowTypes, int[] cols, int[] colTypes) {
        Set set = find(root, fs);
        if (set != null) {
            set.rows = rows;
            set.rowTypes = rowTypes;
            set.cols = cols;
            set.colTypes = colTypes;
            relayout();
        }
    }

    private static Set find(Set set, DElement fs) {
        if (set == null || set.elem == fs) {
            return set;
        }
        for (int i = 0; i < set.children.size(); i++) {
            Object child = set.children.elementAt(i);
            Set found = child instanceof Set ? find((Set) child, fs) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sends load to the outermost FRAMESET once no frame (nor a frame of a frame) is loading. */
    void sendFramesetOnload() {
        final Set set = root;
        if (set == null) {
            return;
        }
        Thread t = new Thread("frameset onload") {
            public void run() {
                while (!disposed && framesLoading()) {
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
                if (!disposed) {
                    pilot.getDDocument().processEvent(13, set.elem);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private boolean framesLoading() {
        Vector all = new Vector();
        pilot.getPilotViewport().getViewAndAllChildren(all);
        for (int i = 1; i < all.size(); i++) {
            if (((Viewport) all.elementAt(i)).isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the boundary of the divider by delta pixels, as far as the frames on either side
     * allow; returns how far it moved. The sizes of that axis become fixed pixel sizes.
     */
    int moveDivider(FramesDivider div, int delta) {
        Set set = div.set;
        int[] sizes = (div.vertical ? set.colSizes : set.rowSizes).clone();
        int k = div.boundary;
        if (k + 1 >= sizes.length) {
            return 0;
        }
        delta = Math.max(-sizes[k], Math.min(delta, sizes[k + 1]));
        sizes[k] += delta;
        sizes[k + 1] -= delta;
        if (div.vertical) {
            set.cols = sizes;
            set.colTypes = new int[sizes.length];
        }
        else {
            set.rows = sizes;
            set.rowTypes = new int[sizes.length];
        }
        relayout();
        return delta;
    }

    private void relayout() {
        if (container != null) {
            container.invalidate();
            container.validate();
        }
    }

    /** Takes the dividers out and gives the container back to the page's own component. */
    void dispose() {
        disposed = true;
        if (container != null) {
            removeDividers(root);
            if (replaced != null) {
                container.setLayout(replaced);
            }
        }
        pilot.getPilotViewport().restorePilotComponent();
    }

    private void removeDividers(Set set) {
        for (int i = 0; set != null && i < set.children.size(); i++) {
            Object child = set.children.elementAt(i);
            FramesDivider div = (FramesDivider) set.dividers.elementAt(i);
            if (div.comp != null) {
                container.remove(div.comp);
            }
            if (child instanceof Set) {
                removeDividers((Set) child);
            }
        }
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        layout(in.left, in.top, parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
    }

    void layout(int x, int y, int w, int h) {
        if (root != null && !disposed) {
            layout(root, x, y, w, h);
        }
    }

    private void layout(Set set, int x, int y, int w, int h) {
        int n = set.children.size();
        int gap = n == 0 ? 0 : ((FramesDivider) set.dividers.elementAt(0)).getWidth();
        int ncols = set.cols.length;
        int nrows = set.rows.length;
        set.colSizes = sizes(set.cols, set.colTypes, w - gap * (ncols - 1));
        set.rowSizes = sizes(set.rows, set.rowTypes, h - gap * (nrows - 1));
        int cy = y;
        for (int r = 0; r < nrows; r++) {
            int ch = set.rowSizes[r];
            int cx = x;
            for (int c = 0; c < ncols && r * ncols + c < n; c++) {
                int i = r * ncols + c;
                int cw = set.colSizes[c];
                place(set.children.elementAt(i), cx, cy, cw, ch);
                FramesDivider div = (FramesDivider) set.dividers.elementAt(i);
                Component dc = div.comp;
                if (dc != null) {
                    div.vertical = c < ncols - 1;
                    div.boundary = div.vertical ? c : r;
                    if (gap == 0 || !div.vertical && r == nrows - 1) {
                        dc.setVisible(false);
                    }
                    else {
                        if (div.vertical) {
                            dc.setBounds(cx + cw, cy, gap, ch);
                        }
                        else {
                            dc.setBounds(x, cy + ch, w, gap);
                        }
                        dc.setVisible(true);
                    }
                }
                cx += cw + gap;
            }
            cy += ch + gap;
        }
    }

    /** A frame shows its component, or the frameset page it shows lays out its own frames. */
    private void place(Object child, int x, int y, int w, int h) {
        if (child instanceof Set) {
            layout((Set) child, x, y, w, h);
            return;
        }
        Viewport vp = (Viewport) child;
        Pilot p = vp.getPilot();
        FramesetData inner = p instanceof ThePilot ? ((ThePilot) p).framesetData : null;
        if (inner != null) {
            inner.layout(x, y, w, h);
        }
        Component c = vp.getComponent();
        if (c != null) {
            c.setBounds(x, y, w, h);
        }
    }

    /**
     * The pixel sizes of the entries in length: pixels and per cents first, the rest shared by
     * the relative entries by their weights; without relative entries, or when the fixed ones
     * need more than the length, the fixed ones are scaled to fill it exactly.
     */
    static int[] sizes(int[] values, int[] types, int length) {
        length = Math.max(0, length);
        int n = values.length;
        int[] s = new int[n];
        long used = 0;
        long shares = 0;
        for (int i = 0; i < n; i++) {
            if (types[i] == 2) {
                shares += values[i];
            }
            else {
                s[i] = types[i] == 1 ? (int) ((long) length * values[i] / 100) : values[i];
                used += s[i];
            }
        }
        long rest = length - used;
        if (shares > 0 && rest >= 0) {
            share(s, values, types, 2, rest, shares);
        }
        else if (used > 0) {
            int[] fixed = s.clone();
            for (int i = 0; i < n; i++) {
                s[i] = 0;
            }
            share(s, fixed, types, -1, length, used);
        }
        else if (n > 0) {
            s[n - 1] = length;
        }
        return s;
    }

    /** Shares total among the entries of the type (-1 those not relative) by their weights. */
    private static void share(int[] s, int[] weights, int[] types, int type, long total, long sum) {
        long seen = 0;
        for (int i = 0; i < s.length; i++) {
            if (type == 2 ? types[i] == 2 : types[i] != 2) {
                s[i] = (int) (total * (seen + weights[i]) / sum - total * seen / sum);
                seen += weights[i];
            }
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension();
    }
}
