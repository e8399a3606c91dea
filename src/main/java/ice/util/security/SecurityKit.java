package ice.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Runs BoxedCode with the privileges of the engine's own code.
 */
public class SecurityKit {

    public static Object doPrivileged(final BoxedCode code) {
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return code.run();
            }
        });
    }
}
