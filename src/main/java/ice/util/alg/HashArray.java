package ice.util.alg;

import java.util.Vector;

/**
 * A map whose keys are either int slots or objects, kept in the order they were put.
 * sealObject() makes it read-only.
 */
public class HashArray {

    public static class Entry {
        private final int index;
        private final Object key;
        public Object value;

        Entry(int index, Object key, Object value) {
            this.index = index;
            this.key = key;
            this.value = value;
        }

        /** The int slot; -1 for an object key. */
        public int index() {
            return index;
        }

        /** The object key; null for an int slot. */
        public Object key() {
            return key;
        }
    }

    public class Iterator {
        private int position;

        public void start() {
            position = 0;
        }

        public boolean done() {
            return position >= entries.size();
        }

        public void next() {
            position++;
        }

        public Entry entry() {
            return (Entry) entries.elementAt(position);
        }
    }

    private final Vector entries = new Vector();
    private final boolean synchronize;
    private boolean sealed;

    public HashArray() {
        this(1);
    }

    /** synchronization is ice.util.Defs.NO_SYNCHRONIZATION for a map one thread uses. */
    public HashArray(int synchronization) {
        synchronize = synchronization != ice.util.Defs.NO_SYNCHRONIZATION;
    }

    public Object get(int index) {
        Entry entry = find(index, null);
        return entry == null ? null : entry.value;
    }

    public Object get(Object key) {
        Entry entry = find(-1, key);
        return entry == null ? null : entry.value;
    }

    public void put(int index, Object value) {
        if (index < 0)
            ice.util.Defs.badArg();
        set(index, null, value);
    }

    public void put(Object key, Object value) {
        if (key == null)
            ice.util.Defs.badArg();
        set(-1, key, value);
    }

    public void sealObject() {
        sealed = true;
    }

    public Entry[] getEntries() {
        if (synchronize) {
            synchronized (this) {
                return toArray();
            }
        }
        return toArray();
    }

    public Iterator newIterator() {
        return new Iterator();
    }

    private Entry[] toArray() {
        Entry[] result = new Entry[entries.size()];
        entries.copyInto(result);
        return result;
    }

    private void set(int index, Object key, Object value) {
        if (sealed)
            throw new IllegalStateException("sealed");
        if (synchronize) {
            synchronized (this) {
                store(index, key, value);
            }
        } else {
            store(index, key, value);
        }
    }

    private void store(int index, Object key, Object value) {
        Entry entry = find(index, key);
        if (entry != null)
            entry.value = value;
        else
            entries.addElement(new Entry(index, key, value));
    }

    private Entry find(int index, Object key) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            if (key == null ? entry.index == index : key.equals(entry.key))
                return entry;
        }
        return null;
    }
}
