package ice.pilots.html4.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JList;

/**
 * The list of a FormSelectList. Its events go to the document first; Up and Down are the
 * list's own. Tab comes as a key event, so the document moves the focus.
 */
class MyList extends JList {

    private final DocView docView;

    MyList(DocView docView) {
        this.docView = docView;
        setFocusTraversalKeysEnabled(false);
    }

    protected void processEvent(AWTEvent e) {
        Component target = null;
        if (e instanceof KeyEvent) {
            int code = ((KeyEvent) e).getKeyCode();
            if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
                target = this;
            }
        }
        if (docView.onComponentEvent(this, e, target)) {
            super.processEvent(e);
        }
    }
}
