package ice.pilots.html4;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Sends resize to a FRAMESET, which runs its onresize, when the container of its frames is
 * resized while its document is shown.
 */
class OnresizeListener extends ComponentAdapter {
    private final DElement frameset;
    private final DDocument doc;

    OnresizeListener(DElement frameset, DDocument doc) {
        this.frameset = frameset;
        this.doc = doc;
    }

    public void componentResized(ComponentEvent e) {
        for (DNode n = frameset; n != null; n = n.parent) {
            if (n == doc) {
                doc.processEvent(15, frameset);
                return;
            }
        }
    }
}
