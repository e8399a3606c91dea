package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The document pane of the Swing toolkit: the AWT view, with Swing select controls. These are
 * lightweight, and the AWT panel paints over them, so the view paints them into the document.
 */
class DocView extends ice.pilots.html4.awt.DocView {

    /** The panel that holds the controls. */
    private Container panel;

    DocView(ComponentFactory factory) {
        super(factory);
    }

    /** Puts the control into the panel with the font of its box, or takes it out for null. */
    void checkAwtTree(ObjectBox box, Component comp) {
        place(comp, box);
        if (box != null) {
            panel = comp.getParent();
            ((DSelectElement.SelectPainter) comp).setFontHints(box.getCSSAttribs());
        }
    }

    /**
     * Sends an event of a control to the document, at its point of the pane, unless the event
     * is the target's own. False when the document prevented the event's default.
     */
    boolean onComponentEvent(Component comp, AWTEvent e, Component target) {
        if (target != null) {
            return true;
        }
        if (e instanceof MouseEvent) {
            e = SwingUtilities.convertMouseEvent(comp, (MouseEvent) e, getPaneComponent());
        }
        return onComponentEvent(comp, e);
    }

    public void docPaint(Graphics g) {
        super.docPaint(g);
        Component[] controls = panel == null ? new Component[0] : panel.getComponents();
        for (int i = 0; i < controls.length; i++) {
            Component c = controls[i];
            if (c instanceof Movable && c.isVisible()) {
                Point p = new Point();
                ((Movable) c).getBox().findAbsolutePosition(p);
                Graphics cg = g.create(p.x, p.y, c.getWidth(), c.getHeight());
                c.paint(cg);
                cg.dispose();
            }
        }
    }
}
