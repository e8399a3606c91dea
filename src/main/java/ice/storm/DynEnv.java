package ice.storm;

/**
 * The scripter's side of a script call into a pilot's window.
 */
public interface DynEnv {

    /** The script value params[index] as a string. */
    String toStr(Object[] params, int index);

    /** A script function that calls the named method on the object. */
    Object wrapMethod(DynamicObject object, String methodName);

    /** The script's value for "no value". */
    Object wrapVoid();
}
