package ice.util;

/**
 * The version of the running JVM.
 */
public class JavaVersion {

    public static boolean isV12orGreater() {
        return isAtLeast(1, 2);
    }

    public static boolean isV14orGreater() {
        return isAtLeast(1, 4);
    }

    static boolean isAtLeast(int major, int minor) {
        return isAtLeast(System.getProperty("java.specification.version"), major, minor);
    }

    /** version is "1.x" up to Java 8 and "9", "17"... after it. */
    static boolean isAtLeast(String version, int major, int minor) {
        String[] parts = version.split("\\.");
        int vMajor = Integer.parseInt(parts[0]);
        int vMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return vMajor > major || (vMajor == major && vMinor >= minor);
    }
}
