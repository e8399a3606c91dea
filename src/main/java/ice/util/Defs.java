/*
 * Reads system properties as strings, booleans or ints. A read that the security manager denies
 * counts as an unset property, so it falls back to null or the default, and a denied write is
 * skipped. The property and booleanProperty forms forward to the sysProperty ones.
 */
package ice.util;

/**
 * Access to the engine's properties (the system properties) and argument checks.
 */
public class Defs {

    /** Passed to collections that are used by one thread only. */
    public static final int NO_SYNCHRONIZATION = 0;

    public static void badArg() {
        throw new IllegalArgumentException();
    }

    public static String sysProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String property(String name) {
        return sysProperty(name);
    }

    public static void setSystemProperty(String name, String value) {
        try {
            System.setProperty(name, value);
        } catch (SecurityException e) {
        }
    }

    public static boolean sysPropertyBoolean(String name, boolean defaultValue) {
        String value = sysProperty(name);
        // Any value other than "true", in any case, reads as false, such as "yes" or "1". Only an
        // unset or unreadable property gives the default.
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }

    public static boolean sysPropertyBoolean(String name) {
        return sysPropertyBoolean(name, false);
    }

    public static boolean booleanProperty(String name, boolean defaultValue) {
        return sysPropertyBoolean(name, defaultValue);
    }

    public static boolean booleanProperty(String name) {
        return sysPropertyBoolean(name, false);
    }

    public static int sysPropertyInt(String name, int defaultValue) {
        String value = sysProperty(name);
        if (value != null) {
            try {
                // Spaces are trimmed first, so " 42 " gives 42, while "4k" falls back to the
                // default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }
}
