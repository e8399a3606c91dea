package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Listener lists: Object arrays of (type, Boolean capture, listener) triples. A list is never
 * changed; adding and removing make a new one, so a dispatch may walk a list while handlers
 * change it.
 */
class DNodeListeners {

    static Object[] addEventListener(Object[] list, String type, boolean capture, EventListener l) {
        if (indexOf(list, type, capture, l) >= 0) {
            return list;
        }
        int n = list == null ? 0 : list.length;
        Object[] grown = new Object[n + 3];
        if (n != 0) {
            System.arraycopy(list, 0, grown, 0, n);
        }
        grown[n] = type;
        grown[n + 1] = Boolean.valueOf(capture);
        grown[n + 2] = l;
        return grown;
    }

    static Object[] removeEventListener(Object[] list, String type, boolean capture, EventListener l) {
        int i = indexOf(list, type, capture, l);
        if (i < 0) {
            return list;
        }
        if (list.length == 3) {
            return null;
        }
        Object[] rest = new Object[list.length - 3];
        System.arraycopy(list, 0, rest, 0, i);
        System.arraycopy(list, i + 3, rest, i, rest.length - i);
        return rest;
    }

    private static int indexOf(Object[] list, String type, boolean capture, EventListener l) {
        for (int i = 0; list != null && i < list.length; i += 3) {
            if (list[i + 2] == l && type.equals(list[i]) && list[i + 1].equals(Boolean.valueOf(capture))) {
                return i;
            }
        }
        return -1;
    }

    /** Calls the listeners of the event's type and phase on one node. */
    static void fire(Object[] list, DOMEvent e, boolean capture) {
        for (int i = 0; list != null && i < list.length && !e.cancel; i += 3) {
            if (e.type.equals(list[i]) && ((Boolean) list[i + 1]).booleanValue() == capture) {
                ((EventListener) list[i + 2]).handleEvent(e);
            }
        }
    }
}
