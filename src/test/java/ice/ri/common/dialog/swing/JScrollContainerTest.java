/*
 * Checks that a JScrollContainer moves its content view in step with its scroll bars, the arrow
 * keys and the mouse wheel. A 1000 by 800 label goes into a 300 by 300 frame, the two AWT scroll
 * bars and the view are picked out of the container's children, and the view's offsets sx and sy
 * are read, which the test expects to be the negatives of the bar values.
 */
package ice.ri.common.dialog.swing;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JScrollContainerTest {

    @Test
    public void scrollsWithBarsKeysAndWheel() throws Exception {
        JFrame frame = new JFrame("scroll");
        JScrollContainer container = new JScrollContainer();
        JLabel content = new JLabel("content");
        content.setSize(1000, 800);
        // One-element arrays let the lambda hand back the bars and view; index 0 holds the
        // vertical bar, 1 the horizontal.
        Scrollbar[] bars = new Scrollbar[2];
        TheImpl[] view = new TheImpl[1];
        SwingUtilities.invokeAndWait(() -> {
            container.init(content);
            for (Component c : container.getComponents()) {
                if (c instanceof Scrollbar)
                    bars[((Scrollbar) c).getOrientation() == Scrollbar.VERTICAL ? 0 : 1] = (Scrollbar) c;
                else
                    view[0] = (TheImpl) c;
            }
            frame.getContentPane().add(container);
            frame.setSize(300, 300);
            frame.setVisible(true);
        });
        try {
            Scrollbar vert = bars[0], horz = bars[1];
            SwingUtilities.invokeAndWait(() -> {
                container.validate();
                // the user drags the horizontal bar to 100
                horz.setValue(100);
                horz.dispatchEvent(new AdjustmentEvent(horz, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                        AdjustmentEvent.TRACK, 100));
            });
            assertEquals(-100, view[0].sx);

            // One Down key press scrolls one step, moving the view 20 px.
            SwingUtilities.invokeAndWait(() -> view[0].dispatchEvent(new KeyEvent(view[0],
                    KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
            assertEquals(-20, view[0].sy);

            // A unit-scroll wheel event with scroll amount 3 and rotation 2 moves 3 × 2 = 6 steps
            // of 20 px on from the 20 of the key press, so the bar ends at 140 and sy at -140.
            SwingUtilities.invokeAndWait(() -> view[0].dispatchEvent(new MouseWheelEvent(view[0],
                    MouseWheelEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2)));
            assertEquals(vert.getValue(), -view[0].sy);
            assertEquals(20 + 6 * 20, vert.getValue());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
