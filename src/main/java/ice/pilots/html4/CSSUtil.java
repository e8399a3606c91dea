package ice.pilots.html4;

import java.awt.Color;

/** Skeleton: filled by the CSS issue. */
class CSSUtil {
    static void addColorDefinition(String id, Color color) { throw new UnsupportedOperationException("skeleton"); }
    static int parseInt(String s, int def) { throw new UnsupportedOperationException("skeleton"); }
    static int parseInt(String s, int from, int to, int def) { throw new UnsupportedOperationException("skeleton"); }
}
