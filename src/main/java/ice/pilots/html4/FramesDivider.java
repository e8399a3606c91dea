package ice.pilots.html4;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/** Skeleton: filled by the frames issue. */
class FramesDivider implements MouseListener, MouseMotionListener {
    FramesDivider(Component comp) { throw new UnsupportedOperationException("skeleton"); }
    void setProperty(String name, String value) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseClicked(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mousePressed(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseReleased(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseEntered(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseExited(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseDragged(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void mouseMoved(MouseEvent e) { throw new UnsupportedOperationException("skeleton"); }
}
