package ice.pilots.html4;

import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.AbstractPageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The HTML pilot's printer: a print-media layout of the document, as wide as the imageable width
 * over the scale, cut into pages as high as the imageable height over the scale. The layout's
 * breaks hold the top of each page and, after the last, the end of the document. A frameset
 * page is printed as its frames are laid out on screen.
 */
class ThePrinter implements StormPrinter {

    /** The events the layout listens to on its document. */
    private static final String[] EVENT_TYPES = {"load", "unload", "focus", "blur", "CSSModified",
        "DOMAttrModified", "DOMNodeInserted", "DOMNodeRemoved", "DOMSubtreeModified"};

    private final CSSLayout layout;
    private Viewport viewport;
    private StormPageFormat format = new StormPageFormat();
    private int pageIndex;
    private int pageCount;
    /** What the pages were cut for: layout width, page height, smart paging. */
    private int laidWidth = -1;
    private int pageHeight;
    private boolean smartPaging;

    /** Makes the print layout of a pilot (ThePilot.createCSSLayout). */
    ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) {
        layout = new CSSLayout(sdata, doc, matcher) {
            /** The painters of replaced elements stay with their boxes on screen. */
            protected void initObjectBox(ObjectBox iob, ObjectPainter op) {
            }

            /** A form control draws itself on screen only: on paper it is printed. */
            void paintCallback(Graphics g, ObjectPainter op) {
                if (op instanceof Component)
                    ((Component) op).printAll(g);
                else
                    op.draw(g);
            }
        };
        layout.inPrintMode = true;
    }

    ThePrinter(CSSLayout layout, Viewport vp) {
        this.layout = layout;
        viewport = vp;
    }

    CSSLayout getCSSLayout() {
        return layout;
    }

    /** The narrowest width the document can be laid out at, and its height as the pages cut it. */
    public Dimension getDimension() {
        paginate();
        Rectangle area = frameArea(null);
        if (area != null)
            return area.getSize();
        return new Dimension(layout.topBox == null ? 0 : layout.topBox.minWidth, layout.getHeight());
    }

    public int getPageCount() {
        paginate();
        return pageCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** An index past either end gives the first or the last page. */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = clampPage(pageIndex);
    }

    public StormPageFormat getStormPageFormat() {
        return format;
    }

    /** The pages are cut again for the format, from the first. */
    public void setStormPageFormat(StormPageFormat format) {
        this.format = format;
        pageIndex = 0;
    }

    /** Paints the page of the index, or the first or last one past either end. */
    public void printPage(Graphics g, int index) {
        index = clampPage(index);
        int top = layout.breaks[index];
        double scale = format.getScale();
        Graphics2D page = (Graphics2D) g.create();
        page.translate(format.getMargin(AbstractPageDecoration.LEFT), format.getMargin(AbstractPageDecoration.TOP));
        page.clip(new Rectangle2D.Double(0, 0, format.getImageableWidth(), (layout.breaks[index + 1] - top) * scale));
        page.scale(scale, scale);
        page.translate(0, -top);
        Vector frames = new Vector();
        Rectangle area = frameArea(frames);
        if (area == null) {
            layout.paint(page);
            // Fixed boxes stand in the same place on every page.
            page.translate(0, top);
            layout.paintFixed(page);
        }
        // Each frame as it is on screen, drawn first into an image: printed straight onto the
        // preview's page image, the frames left it blank.
        for (int i = 0; i < frames.size(); i++) {
            Component c = (Component) frames.elementAt(i);
            BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics sg = shot.getGraphics();
            c.printAll(sg);
            sg.dispose();
            page.drawImage(shot, c.getX() - area.x, c.getY() - area.y, null);
        }
        page.dispose();
        for (Enumeration e = format.getDecoration().elements(); e.hasMoreElements();)
            ((AbstractPageDecoration) e.nextElement()).paint(g, format, index, pageCount);
    }

    public void dispose() {
        for (int i = 0; i < EVENT_TYPES.length; i++)
            layout.doc.removeEventListener(EVENT_TYPES[i], layout, true);
    }

    private int clampPage(int index) {
        paginate();
        return Math.max(0, Math.min(index, pageCount - 1));
    }

    /**
     * Lays the document out and cuts it into pages again when the format, the document or the
     * page's flag asks for it.
     */
    private void paginate() {
        double scale = format.getScale();
        int width = (int) (format.getImageableWidth() / scale);
        int height = Math.max(1, (int) (format.getImageableHeight() / scale));
        boolean back = format.isBackgroundVisible();
        boolean smart = format.isHtmlSmartPagingEnabled();
        Rectangle area = frameArea(null);
        if (area == null && !format.isImageableAreaChanged() && width == laidWidth && height == pageHeight
            && smart == smartPaging && back == layout.getPrintBack() && layout.mutation == layout.doc.getMutation())
            return;
        format.setImageableAreaChangedFlag(false);
        if (back != layout.getPrintBack()) {
            layout.setPrintBack(back);
            // The background images are loaded as the boxes are built.
            layout.mutation = -1;
        }
        laidWidth = width;
        pageHeight = height;
        smartPaging = smart;
        int end;
        if (area == null) {
            layout.layout(width, height);
            end = layout.getHeight();
        }
        else
            end = area.height;
        int top = 0;
        pageCount = 0;
        do {
            if (pageCount + 1 == layout.breaks.length)
                layout.breaks = Arrays.copyOf(layout.breaks, 2 * layout.breaks.length);
            layout.breaks[pageCount++] = top;
            int bottom = top + height;
            if (smart && area == null && bottom < end) {
                for (int line = lineTop(bottom, top); line < bottom; line = lineTop(bottom, top))
                    bottom = line;
            }
            top = bottom;
        } while (top < end);
        layout.breaks[pageCount] = end;
    }

    /**
     * For a frameset page, the area on screen of its frames and of the frames of frameset pages
     * in them, whose components share the page's container, with those components put in the
     * vector; null for other documents.
     */
    private Rectangle frameArea(Vector frames) {
        Pilot p = viewport == null ? null : viewport.getPilot();
        if (!(p instanceof ThePilot) || ((ThePilot) p).framesetData == null)
            return null;
        Vector all = new Vector();
        viewport.getViewAndAllChildren(all);
        Rectangle area = new Rectangle();
        for (int i = 0; i < all.size(); i++) {
            Viewport v = (Viewport) all.elementAt(i);
            Component c = v.getComponent();
            if (c != null && c.getWidth() > 0 && c.getHeight() > 0 && v.getContainer() == viewport.getContainer()) {
                area = area.isEmpty() ? c.getBounds() : area.union(c.getBounds());
                if (frames != null)
                    frames.addElement(c);
            }
        }
        return area;
    }

    /** The top of the highest line of text that y cuts in half and that starts below top, else y. */
    private int lineTop(int y, int top) {
        int result = y;
        Point pt = new Point();
        for (int x = 0; x < layout.getWidth(); x++) {
            CSSBox box = layout.getBoxAt(x, y, 0, 0, pt);
            if (box instanceof TextBox) {
                int line = ((TextBox) box).getRenderedLineNumber(y);
                if (line > top && line < result)
                    result = line;
            }
        }
        return result;
    }
}
