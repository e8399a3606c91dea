package ice.util.alg;

import java.util.EventListener;

/**
 * A listener list kept as one object: null when empty, the listener itself when it holds one,
 * else an array. add and remove return the new list; the old one is left as it was, so a list
 * that is being walked is never changed under the walker.
 */
public class Listeners {

    public static Object add(Object list, EventListener listener) {
        if (list == null)
            return listener;
        Object[] old = list instanceof Object[] ? (Object[]) list : new Object[] {list};
        Object[] result = new Object[old.length + 1];
        System.arraycopy(old, 0, result, 0, old.length);
        result[old.length] = listener;
        return result;
    }

    public static Object remove(Object list, EventListener listener) {
        if (list == listener)
            return null;
        if (!(list instanceof Object[]))
            return list;
        Object[] old = (Object[]) list;
        for (int i = 0; i < old.length; i++) {
            if (old[i] == listener) {
                if (old.length == 2)
                    return old[1 - i];
                Object[] result = new Object[old.length - 1];
                System.arraycopy(old, 0, result, 0, i);
                System.arraycopy(old, i + 1, result, i, old.length - i - 1);
                return result;
            }
        }
        return list;
    }

    /** The i-th listener, or null past the end. */
    public static Object get(Object list, int i) {
        if (list instanceof Object[]) {
            Object[] array = (Object[]) list;
            return i < array.length ? array[i] : null;
        }
        return i == 0 ? list : null;
    }
}
