package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The pane of a toolkit that shows the pilot's document: it lays the layout out at its size,
 * paints it, scrolls, and hands the user's events to the document.
 */
public abstract class DocPaneXml implements DocPane {

    private final ComponentFactory factory;
    private ThePilot pilot;
    private CSSLayout layout;

    protected DocPaneXml(ComponentFactory factory) {
        this.factory = factory;
    }

    void bind(ThePilot pilot, CSSLayout layout) {
        this.pilot = pilot;
        this.layout = layout;
        layout.docPane = this;
    }

    ObjectPainter createPainter(DElement elem) {
        return factory.createControl(this, elem);
    }

    /** 0 scroll bars as needed, 1 "yes", 2 "no" (the viewport's "scrolling" property). */
    protected abstract void init(int scrollType);

    protected abstract Component getPaneComponent();

    protected abstract Component createFramesDividerComponent();

    /** The document is gone: the controls go and the scroll position returns to the top. */
    protected abstract void do_clear();

    /** Whether the document point is inside the visible part of the pane. */
    protected abstract boolean isVisibleOnScreen(int x, int y);

    protected abstract void reqRepaint();

    /** Lays the document out again at the pane's size, then repaints. */
    protected abstract void revalidate();

    protected abstract void updateScrollbars(boolean rtl);

    public ThePilot getPilot() {
        return pilot;
    }

    public boolean isPilotDisposed() {
        return pilot == null || pilot.isDisposed();
    }

    /** False while the pilot parses: the document is laid out after that. */
    public boolean doesAutoRepaint() {
        return pilot.noLayoutUpdate == 0;
    }

    public void docLayout(int width, int height) {
        if (pilot.noLayoutUpdate == 0) {
            layout.layout(width, height);
        }
    }

    public void docPostLayout() {
        layout.postLayout();
    }

    /** Paints the document on a white canvas: the clip is cleared first. */
    public void docPaint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(Color.white);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        layout.paint(g);
    }

    public void docPaintFixed(Graphics g) {
        layout.paintFixed(g);
    }

    public boolean docContainsFixedBoxes() {
        return layout.containsFixedBoxes();
    }

    public int getDocWidth() {
        return layout.getWidth();
    }

    public int getDocHeight() {
        return layout.getHeight();
    }

    /** Selects the text between two points of the pane. */
    public void docSetSelection(int x1, int y1, int x2, int y2) {
        layout.setSelection(x1, y1, x2, y2, getScrollX(), getScrollY());
    }

    public void docClearSelection() {
        layout.clearSelection();
    }

    /**
     * Sends a mouse or key event at a point of the pane to the document; false when a handler
     * prevented its default.
     */
    public boolean fireUIEvent(int typeId, int x, int y, AWTEvent e) {
        DOMUIEvent ev = (DOMUIEvent) layout.doc.createDOMEvent(typeId);
        ev.setPosX(x);
        ev.setPosY(y);
        ev.scrollX = getScrollX();
        ev.scrollY = getScrollY();
        ev.systemEvent = e;
        layout.handleEvent(ev);
        return !ev.prevented();
    }

    /** Sends an event of a form control to its element; false when its default was prevented. */
    public boolean fireEvent(int typeId, DElement target, AWTEvent e) {
        // Tab has sent the focus or blur already: the control's own, coming after it, is not sent.
        CSSBox box = layout.findCSSBox(target);
        if (typeId == 21 && layout.focusedBox == box || typeId == 22 && layout.focusedBox != box) {
            return true;
        }
        if (typeId == 21) {
            pilot.getView().getFocusManager().setFocusedElement(target);
        }
        DOMEvent ev = layout.doc.createDOMEvent(typeId);
        ev.systemEvent = e;
        return layout.doc.dispatch(ev, target);
    }

    /** Moves the focus to the next or previous focusable element (Tab, Shift-Tab). */
    public void moveFocus(boolean forward) {
        pilot.getView().getFocusManager().moveFocus(forward);
    }
}
