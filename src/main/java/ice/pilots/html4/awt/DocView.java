package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * The document pane of the AWT toolkit: a DocPanel that shows the document, with scroll bars
 * that the panel shows as the document needs them.
 */
public class DocView extends DocPaneXml implements AdjustmentListener {

    /**
     * Holds the panel and the bars; validateTree is open to DocPanel and counts its nesting. The
     * keyboard focus asked of it goes to the panel.
     */
    class PanePanel extends Panel {
        public void requestFocus() {
            panel.requestFocus();
        }

        protected void validateTree() {
            validateTreeNesting++;
            try {
                super.validateTree();
            }
            finally {
                validateTreeNesting--;
            }
        }
    }

    final PanePanel _panePanel = new PanePanel();
    final boolean enableTextSelection = true;
    /** Controls stay hidden until the scrolling has rested this long. */
    final long repaintTimeout = 150;
    int validateTreeNesting;
    Scrollbar hbar;
    Scrollbar vbar;
    private final DocPanel panel;

    protected DocView(ComponentFactory factory) {
        super(factory);
        panel = new DocPanel(this);
        panel.setBackground(Color.white);
        // Tab comes to the panel as a key event and moves the focus through the document.
        panel.setFocusTraversalKeysEnabled(false);
        _panePanel.setLayout(new BorderLayout());
        _panePanel.add(panel, BorderLayout.CENTER);
    }

    protected void init(int scrollType) {
        if (scrollType == 2) {
            return;
        }
        vbar = new Scrollbar(Scrollbar.VERTICAL);
        hbar = new Scrollbar(Scrollbar.HORIZONTAL);
        vbar.setVisible(false);
        hbar.setVisible(false);
        vbar.addAdjustmentListener(this);
        hbar.addAdjustmentListener(this);
        _panePanel.add(vbar, BorderLayout.EAST);
        _panePanel.add(hbar, BorderLayout.SOUTH);
    }

    protected Component getPaneComponent() {
        return _panePanel;
    }

    protected Component createFramesDividerComponent() {
        return new Canvas();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        panel.scroll(hbar.getValue(), vbar.getValue());
    }

    public int getPaneWidth() {
        return panel.getWidth();
    }

    public int getPaneHeight() {
        return panel.getHeight();
    }

    public int getScrollX() {
        return panel.nsx;
    }

    public int getScrollY() {
        return panel.nsy;
    }

    /** Scrolls to the point of the document, kept inside the document. */
    public void setScrollPosition(int x, int y) {
        int w = panel.getWidth();
        int h = panel.getHeight();
        x = Math.max(0, Math.min(x, getDocWidth() - w));
        y = Math.max(0, Math.min(y, getDocHeight() - h));
        if (vbar != null) {
            vbar.setValues(y, Math.min(h, getDocHeight()), 0, getDocHeight());
            hbar.setValues(x, Math.min(w, getDocWidth()), 0, getDocWidth());
        }
        panel.scroll(x, y);
    }

    boolean canScroll(int x, int y) {
        return !isPilotDisposed() && (x != panel.nsx || y != panel.nsy);
    }

    public void setCursor(int cursorType) {
        panel.setCursor(Cursor.getPredefinedCursor(cursorType));
    }

    protected boolean isVisibleOnScreen(int x, int y) {
        return x >= panel.nsx && x < panel.nsx + panel.getWidth()
                && y >= panel.nsy && y < panel.nsy + panel.getHeight();
    }

    protected void reqRepaint() {
        panel.repaint();
    }

    protected void revalidate() {
        panel.invalidate();
        _panePanel.validate();
        panel.repaint();
    }

    /** A right-to-left document starts scrolled to its right edge. */
    protected void updateScrollbars(boolean rtl) {
        if (rtl) {
            setScrollPosition(getDocWidth(), getScrollY());
        }
    }

    protected void do_clear() {
        panel.removeAll();
        panel.nsx = panel.nsy = panel.sx = panel.sy = 0;
        if (vbar != null) {
            vbar.setValue(0);
            hbar.setValue(0);
        }
        panel.repaint();
    }

    void postShowChildren(final DocPanel panel) {
        getPilot().getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                panel.showChildren();
            }
        }, repaintTimeout + 10);
    }

    /**
     * Passes the panel's mouse and key events to the document; Tab moves the focus, Enter
     * activates the focused element, the wheel scrolls. False when the document prevented the
     * event's default.
     */
    protected boolean onComponentEvent(Component c, AWTEvent e) {
        if (isPilotDisposed()) {
            return false;
        }
        if (e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) e;
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    return fireUIEvent(3, me.getX(), me.getY(), e);
                case MouseEvent.MOUSE_RELEASED:
                    return fireUIEvent(4, me.getX(), me.getY(), e);
                case MouseEvent.MOUSE_ENTERED:
                    return fireUIEvent(5, me.getX(), me.getY(), e);
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:
                    return fireUIEvent(6, me.getX(), me.getY(), e);
                case MouseEvent.MOUSE_EXITED:
                    return fireUIEvent(7, me.getX(), me.getY(), e);
                case MouseEvent.MOUSE_WHEEL:
                    setScrollPosition(getScrollX(), getScrollY() + ((MouseWheelEvent) e).getUnitsToScroll() * 20);
                    return false;
            }
            return true;
        }
        if (e instanceof FocusEvent) {
            // The documentFocusOutline comes and goes with the focus.
            reqRepaint();
        }
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            switch (e.getID()) {
                case KeyEvent.KEY_PRESSED:
                    if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                        moveFocus(!ke.isShiftDown());
                        return false;
                    }
                    boolean cont = fireUIEvent(8, 0, 0, e);
                    if (cont && ke.getKeyCode() == KeyEvent.VK_ENTER) {
                        cont = fireUIEvent(23, 0, 0, e);
                    }
                    return cont;
                case KeyEvent.KEY_TYPED:
                    return fireUIEvent(9, 0, 0, e);
                case KeyEvent.KEY_RELEASED:
                    return fireUIEvent(10, 0, 0, e);
            }
        }
        return true;
    }

    /** Adds the control to the panel at its preferred size, or takes it out for a null box. */
    protected void place(Component control, ObjectBox box) {
        if (box == null) {
            if (control.getParent() != null) {
                control.getParent().remove(control);
            }
            return;
        }
        if (control.getParent() != panel) {
            panel.add(control);
        }
        control.setSize(control.getPreferredSize());
    }

    /**
     * Gives the control its element's enabled state, and sends its focus changes to the
     * element; Tab on it moves the focus through the document.
     */
    public void watch(final Component control, final DElement elem) {
        control.setEnabled(!elem.hasAttribute("disabled"));
        control.setFocusTraversalKeysEnabled(false);
        class Events extends KeyAdapter implements FocusListener {
            public void focusGained(FocusEvent e) {
                fireEvent(21, elem, e);
                reqRepaint();
            }

            public void focusLost(FocusEvent e) {
                fireEvent(22, elem, e);
                reqRepaint();
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    e.consume();
                    moveFocus(!e.isShiftDown());
                }
            }
        }
        Events events = new Events();
        control.addFocusListener(events);
        control.addKeyListener(events);
    }
}
