package ice.util.awt.jdk12;

import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Toolkit;

/**
 * Hands the callback the mouse-wheel events of the toolkit, which enableEvents does not give it.
 */
public class AWTEventListener implements java.awt.event.AWTEventListener {

    private final AWTEventListenerCallback callback;

    public AWTEventListener(AWTEventListenerCallback callback) {
        this.callback = callback;
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public void eventDispatched(AWTEvent e) {
        callback.receiveEvent(e);
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }
}
