package ice.util.memory;

import ice.util.Defs;

/**
 * Tells whether the heap runs low: memory is low when the heap the JVM can still use is below
 * the ice.browser.minMemory property, in bytes (1 MB when unset).
 */
public class MemoryManager {

    private static final MemoryManager instance = new MemoryManager();

    public static MemoryManager getInstance() {
        return instance;
    }

    public boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        long threshold = 1 << 20;
        String min = Defs.sysProperty("ice.browser.minMemory");
        if (min != null) {
            try {
                threshold = Long.parseLong(min.trim());
            } catch (NumberFormatException e) {
            }
        }
        return free < threshold;
    }
}
