package ice.util.security;

/**
 * Carries a checked exception out of BoxedCode.run(), which may throw none.
 */
public class ProxyException extends RuntimeException {

    public ProxyException(Throwable target) {
        super(target);
    }

    public Throwable getTarget() {
        return getCause();
    }
}
