package ice.scripters.js;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * A Java object as scripts see it, through the interfaces its class implements (the W3C DOM
 * ones for the pilot's nodes, events and lists): a property "name" is its getName or isName
 * method and is set with setName, a method is called by its name, an index is item(index).
 * A style declaration's other properties, but those of Object, are its CSS properties by their
 * script names (backgroundColor is background-color). Other names are the script's own.
 */
class JavaObject extends ScriptableObject implements Wrapper {

    /** Class to the methods of the interfaces it implements. */
    private static final Hashtable methodsOf = new Hashtable();

    private final Window window;
    private final Object javaObject;

    JavaObject(Window window, Object javaObject) {
        this.window = window;
        this.javaObject = javaObject;
        setParentScope(window);
        setPrototype(getObjectPrototype(window));
    }

    public String getClassName() {
        return javaObject.getClass().getSimpleName();
    }

    public Object unwrap() {
        return javaObject;
    }

    public Object get(String name, Scriptable start) {
        Method getter = find(javaObject, "get" + capital(name), 0);
        if (getter == null)
            getter = find(javaObject, "is" + capital(name), 0);
        if (getter != null)
            return call(getter, new Object[0]);
        if (find(javaObject, name, -1) != null)
            return new Call(window, javaObject, name);
        Object own = super.get(name, start);
        if (own == NOT_FOUND && javaObject instanceof CSSStyleDeclaration
                && !hasProperty(getPrototype(), name))
            return ((CSSStyleDeclaration) javaObject).getPropertyValue(cssName(name));
        return own;
    }

    public Object get(int index, Scriptable start) {
        Method item = find(javaObject, "item", 1);
        Object value = item == null ? null : call(item, new Object[] {Integer.valueOf(index)});
        return value == null ? NOT_FOUND : value;
    }

    public boolean has(String name, Scriptable start) {
        return get(name, start) != NOT_FOUND;
    }

    public boolean has(int index, Scriptable start) {
        return get(index, start) != NOT_FOUND;
    }

    public void put(String name, Scriptable start, Object value) {
        Method setter = find(javaObject, "set" + capital(name), 1);
        if (setter != null)
            call(setter, new Object[] {value});
        else if (javaObject instanceof CSSStyleDeclaration)
            ((CSSStyleDeclaration) javaObject).setProperty(cssName(name), Context.toString(value), "");
        else
            super.put(name, start, value);
    }

    private static String capital(String name) {
        return name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String cssName(String scriptName) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < scriptName.length(); i++) {
            char c = scriptName.charAt(i);
            if (Character.isUpperCase(c))
                sb.append('-').append(Character.toLowerCase(c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The method of the name that takes that many arguments, or null; with -1 the first of the
     * name.
     */
    static Method find(Object object, String name, int argCount) {
        Method[] methods = methodsOf(object.getClass());
        Method first = null;
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name)) {
                if (m.getParameterTypes().length == argCount)
                    return m;
                if (first == null)
                    first = m;
            }
        }
        return argCount < 0 ? first : null;
    }

    private static Method[] methodsOf(Class c) {
        Method[] methods = (Method[]) methodsOf.get(c);
        if (methods == null) {
            Vector all = new Vector();
            for (Class k = c; k != null; k = k.getSuperclass()) {
                Class[] interfaces = k.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    Method[] declared = interfaces[i].getMethods();
                    for (int j = 0; j < declared.length; j++)
                        all.addElement(declared[j]);
                }
            }
            methods = new Method[all.size()];
            all.copyInto(methods);
            methodsOf.put(c, methods);
        }
        return methods;
    }

    /** Calls the method with the script arguments, a missing one undefined. */
    Object call(Method m, Object[] args) {
        Class[] types = m.getParameterTypes();
        Object[] javaArgs = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            javaArgs[i] = TheScripter.toJava(i < args.length ? args[i] : null, types[i]);
        try {
            Object result = m.invoke(javaObject, javaArgs);
            return m.getReturnType() == void.class ? Context.getUndefinedValue() : window.toJS(result);
        } catch (InvocationTargetException e) {
            throw Context.throwAsScriptRuntimeEx(e.getCause());
        } catch (IllegalAccessException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }
}
