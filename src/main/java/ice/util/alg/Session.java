package ice.util.alg;

import java.util.Vector;

/**
 * The resources one engine instance shares among its parts. A part registers what it must
 * release; disposeResources runs them all, last registered first.
 */
public class Session {

    private final Vector disposers = new Vector();

    public void addDisposer(Runnable disposer) {
        disposers.addElement(disposer);
    }

    public void disposeResources() {
        for (int i = disposers.size(); i-- != 0; )
            ((Runnable) disposers.elementAt(i)).run();
        disposers.removeAllElements();
    }
}
