package ice.util.awt;

import java.awt.AWTEvent;

/**
 * A component that is handed the AWT events a global AWT event listener picks up for it.
 */
public interface AWTEventListenerCallback {

    void receiveEvent(AWTEvent e);

    void dispose();
}
