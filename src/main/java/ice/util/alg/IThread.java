package ice.util.alg;

/**
 * A thread of the engine. An exception that ends it is reported, not lost.
 */
public class IThread extends Thread {

    public IThread(Runnable target, String name) {
        super(target, name);
    }

    public void run() {
        try {
            super.run();
        } catch (RuntimeException e) {
            ice.debug.Debug.ex(e);
        }
    }
}
