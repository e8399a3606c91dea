package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The divider in the gap after a child of a frameset. Its component gets mouse events only when
 * the child may be resized: dragging it then moves the boundary it lies on.
 */
class FramesDivider implements MouseListener, MouseMotionListener {
    final Component comp;
    private boolean frameborder = true;
    private int border = 4;
    /** Set by the layout: the frameset and the boundary the divider lies on. */
    FramesetData data;
    FramesetData.Set set;
    boolean vertical;
    int boundary;
    private int lastX, lastY;

    FramesDivider(Component comp) {
        this.comp = comp;
        if (comp != null) {
            comp.setBackground(Color.lightGray);
        }
    }

    /** "frameborder" ("0" or "no" hides the divider) or "border" (its width). */
    void setProperty(String name, String value) {
        value = value.trim();
        if (name.equals("frameborder")) {
            frameborder = !value.equals("0") && !value.equalsIgnoreCase("no");
        }
        else if (name.equals("border")) {
            border = Math.max(0, CSSUtil.parseInt(value, border));
        }
    }

    /** The width of the gap. */
    int getWidth() {
        return frameborder ? border : 0;
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getXOnScreen();
        lastY = e.getYOnScreen();
    }

    public void mouseDragged(MouseEvent e) {
        if (vertical) {
            lastX += data.moveDivider(this, e.getXOnScreen() - lastX);
        }
        else {
            lastY += data.moveDivider(this, e.getYOnScreen() - lastY);
        }
    }

    public void mouseEntered(MouseEvent e) {
        comp.setCursor(Cursor.getPredefinedCursor(vertical ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
