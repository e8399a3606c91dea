package ice.scripters.js;

import ice.storm.Pilot;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;

/**
 * A method as a script function: a method of a Java object's interfaces, or a window method
 * of the pilot (execDynamicMethodOnWindow, which takes the script arguments as they are).
 * Called with new, it gives the object that the method returns.
 */
class Call extends BaseFunction {

    private final Window window;
    private final Object target;
    private final String name;

    Call(Window window, Object target, String name) {
        this.window = window;
        this.target = target;
        this.name = name;
        setParentScope(window);
        setPrototype(getFunctionPrototype(window));
    }

    public String getFunctionName() {
        return name;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (target == window) {
            Pilot pilot = window.pilot();
            return pilot == null ? Context.getUndefinedValue()
                : window.toJS(pilot.execDynamicMethodOnWindow(window, name, args, window.scripter));
        }
        Method m = JavaObject.find(target, name, args.length);
        if (m == null)
            m = JavaObject.find(target, name, -1);
        return ((JavaObject) window.toJS(target)).call(m, args);
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        Object result = call(cx, scope, window, args);
        if (!(result instanceof Scriptable))
            throw ScriptRuntime.typeError(name + " made no object");
        return (Scriptable) result;
    }
}
