package ice.util.awt.jdk14;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Scrolls a pair of scroll bars with the mouse wheel: the vertical bar, or the horizontal one
 * while shift is held or when there is no vertical bar.
 */
public class AWTMouseWheelListener implements MouseWheelListener {

    private final Scrollbar vertical;
    private final Scrollbar horizontal;

    public AWTMouseWheelListener(Scrollbar vertical, Scrollbar horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        Scrollbar bar = (e.isShiftDown() || vertical == null) ? horizontal : vertical;
        if (bar == null)
            return;
        int value = bar.getValue() + e.getUnitsToScroll() * bar.getUnitIncrement();
        bar.setValue(value);
        // setValue does not notify adjustment listeners; a turn of the wheel must.
        AdjustmentListener[] listeners = bar.getAdjustmentListeners();
        AdjustmentEvent event = new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                AdjustmentEvent.TRACK, bar.getValue());
        for (int i = 0; i < listeners.length; i++)
            listeners[i].adjustmentValueChanged(event);
        e.consume();
    }
}
