package ice.util.security;

/**
 * Code to run with the privileges of the engine's own code.
 */
public abstract class BoxedCode {

    public abstract Object run();
}
