package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The ECMAScript scripter, on Rhino. Each viewport has a window object of its own, kept by the
 * viewport; it is the global object of the scripts of its document. An error ends the script
 * that made it and goes to the host's ScripterCallback.
 */
public class TheScripter implements Scripter, DynEnv {

    private StormBase base;
    private volatile boolean suspended;
    private volatile boolean disposed;

    public void init(StormBase base) {
        this.base = base;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    /** A disposed scripter runs no more scripts. */
    public void dispose() {
        disposed = true;
    }

    /** The code after the scripter id, as the window's script. */
    public void evalCodeLocation(Viewport viewport, String location) {
        Context cx = enter();
        try {
            if (suspended || disposed)
                return;
            String code = location.substring(location.indexOf(':') + 1);
            cx.evaluateString(windowOf(viewport, cx), code, location, 1, null);
        } catch (RhinoException e) {
            report(viewport, e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs a script of the document; one whose type names another language is not run.
     * @param lineNumber the line the script starts at
     */
    public Object eval(Viewport viewport, String script, String scriptType, int lineNumber) {
        if (scriptType != null
                && !scriptType.toLowerCase().matches(".*(javascript|ecmascript|jscript).*"))
            return null;
        Context cx = enter();
        try {
            if (suspended || disposed)
                return null;
            return cx.evaluateString(windowOf(viewport, cx), script, viewport.getLocation(), lineNumber, null);
        } catch (RhinoException e) {
            report(viewport, e);
            return null;
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the handler, a script function or the text of an ON* attribute, with the event as
     * its argument. False when the handler returned false: the default action is not done.
     */
    public boolean evalEventHandler(Viewport viewport, DynamicObject thisObject, Object handler,
                                    DynamicObject event) {
        Context cx = enter();
        try {
            if (suspended || disposed)
                return true;
            Window window = windowOf(viewport, cx);
            Function f = handler instanceof Function ? (Function) handler : cx.compileFunction(window,
                "function (event) {\n" + handler + "\n}", viewport.getLocation(), 0, null);
            Scriptable self = thisObject == null ? window : (Scriptable) window.toJS(thisObject);
            return !Boolean.FALSE.equals(f.call(cx, window, self, new Object[] {window.toJS(event)}));
        } catch (RhinoException e) {
            report(viewport, e);
            return true;
        } finally {
            Context.exit();
        }
    }

    /** Calls the script function callback with the arguments. */
    public void evalCallback(Viewport viewport, Object callback, Object[] args) {
        Context cx = enter();
        try {
            if (suspended || disposed)
                return;
            Window window = windowOf(viewport, cx);
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                jsArgs[i] = window.toJS(args[i]);
            ((Function) callback).call(cx, window, window, jsArgs);
        } catch (RhinoException e) {
            report(viewport, e);
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ECMASCRIPT);
        cx.setInterpretedMode(true);
        return cx;
    }

    /** The viewport's window object, made with the standard objects the first time. */
    private Window windowOf(Viewport viewport, Context cx) {
        synchronized (viewport) {
            Window window = (Window) viewport.getWindowObj();
            if (window == null) {
                window = new Window(this, viewport);
                cx.initStandardObjects(window);
                viewport.setWindowObj(window);
            }
            return window;
        }
    }

    private void report(Viewport viewport, RhinoException e) {
        ScripterCallback callback = base.getScripterCallback();
        if (callback != null)
            callback.scriptError(viewport, e.getMessage());
        else
            Debug.trace("Script error: " + e.getMessage());
    }

// DynEnv.

    /** Null for a missing or undefined value. */
    public String toStr(Object[] params, int index) {
        Object value = index < params.length ? params[index] : null;
        return value == null || value == Undefined.instance ? null : ScriptRuntime.toString(value);
    }

    /** The object is the window whose pilot's execDynamicMethodOnWindow runs the method. */
    public Object wrapMethod(DynamicObject object, String methodName) {
        return new Call((Window) object, object, methodName);
    }

    public Object wrapVoid() {
        return Undefined.instance;
    }

    /**
     * A script value as a Java value of the type: undefined is null, a wrapped object its Java
     * object, a string parameter the value's string, a number parameter its number and a boolean
     * parameter its truth; other values are kept, and one not of the type is a TypeError.
     */
    static Object toJava(Object value, Class type) {
        if (value instanceof Wrapper)
            value = ((Wrapper) value).unwrap();
        if (value == Undefined.instance)
            value = null;
        if (type == String.class)
            return value == null ? null : ScriptRuntime.toString(value);
        if (type == int.class)
            return Integer.valueOf(ScriptRuntime.toInt32(value));
        if (type == short.class)
            return Short.valueOf((short) ScriptRuntime.toInt32(value));
        if (type == boolean.class)
            return Boolean.valueOf(ScriptRuntime.toBoolean(value));
        if (value instanceof CharSequence)
            value = value.toString();
        if (value != null && !type.isInstance(value))
            throw ScriptRuntime.typeError(ScriptRuntime.toString(value) + " is not a " + type.getName());
        return value;
    }
}
