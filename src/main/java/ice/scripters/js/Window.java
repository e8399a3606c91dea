package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The global object of the scripts in one viewport. "window" and "self" are itself; other names
 * are the pilot's window members first, else the variables that scripts set on it. It wraps
 * the Java objects that scripts reach, one wrapper for each object.
 */
class Window extends ScriptableObject implements DynamicObject {

    final TheScripter scripter;
    private final Viewport viewport;
    private final Map wrappers = new WeakHashMap();

    Window(TheScripter scripter, Viewport viewport) {
        this.scripter = scripter;
        this.viewport = viewport;
    }

    public String getClassName() {
        return "Window";
    }

    Pilot pilot() {
        return viewport.getPilot();
    }

    public Object get(String name, Scriptable start) {
        if (name.equals("window") || name.equals("self"))
            return this;
        Pilot pilot = pilot();
        Object value = pilot == null ? null : pilot.getDynamicValueOnWindow(this, name, scripter);
        return value != null ? toJS(value) : super.get(name, start);
    }

    public boolean has(String name, Scriptable start) {
        return get(name, start) != NOT_FOUND;
    }

    /** A name the pilot takes (1) or keeps off the window (2) is not set here. */
    public void put(String name, Scriptable start, Object value) {
        Pilot pilot = pilot();
        if (pilot == null || pilot.setDynamicValueOnWindow(this, name, value, scripter) == 0)
            super.put(name, start, value);
    }

    /**
     * A Java value as a script value: null and script values as they are, a number as a
     * double, a character as a string, any other object in its wrapper.
     */
    Object toJS(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Scriptable || value == Undefined.instance)
            return value;
        if (value instanceof Number)
            return Double.valueOf(((Number) value).doubleValue());
        if (value instanceof Character)
            return value.toString();
        synchronized (wrappers) {
            JavaObject wrapper = (JavaObject) wrappers.get(value);
            if (wrapper == null) {
                wrapper = new JavaObject(this, value);
                wrappers.put(value, wrapper);
            }
            return wrapper;
        }
    }
}
