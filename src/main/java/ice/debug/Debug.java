package ice.debug;

/**
 * Debug output switches and tracing. Both switches are read once from the
 * ice.debug.trace and ice.debug.ex system properties.
 */
public class Debug {

    public static boolean trace = Boolean.getBoolean("ice.debug.trace");
    public static boolean ex = Boolean.getBoolean("ice.debug.ex");

    public static void trace(String msg) {
        System.err.println("[" + Thread.currentThread().getName() + "] " + msg);
    }

    public static void traceAsIs(String msg) {
        System.err.println(msg);
    }

    public static void traceStack(String msg) {
        new Throwable(msg).printStackTrace();
    }

    public static void ex(Throwable t) {
        t.printStackTrace();
    }

    /** Reports a state the code should never reach. */
    public static void bug() {
        new Throwable("bug").printStackTrace();
    }
}
