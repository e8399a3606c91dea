package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Number and colour parsing shared by the pilot and the style code.
 */
class CSSUtil {

    private static final Hashtable colors = new Hashtable();

    static {
        String[] names = ("black 000000 silver c0c0c0 gray 808080 white ffffff maroon 800000"
            + " red ff0000 purple 800080 fuchsia ff00ff green 008000 lime 00ff00 olive 808000"
            + " yellow ffff00 navy 000080 blue 0000ff teal 008080 aqua 00ffff orange ffa500").split(" ");
        for (int i = 0; i < names.length; i += 2) {
            colors.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
        }
    }

    /** The integer in s, blanks around it allowed, or def. */
    static int parseInt(String s, int def) {
        return parseInt(s, 0, s.length(), def);
    }

    /** The integer in s from from to to, blanks around it allowed, or def. */
    static int parseInt(String s, int from, int to, int def) {
        try {
            return Integer.parseInt(s.substring(from, to).trim());
        }
        catch (RuntimeException e) {
            return def;
        }
    }

    /** Names a colour for style sheets and HTML attributes; names are case-free. */
    static void addColorDefinition(String name, Color color) {
        colors.put(name.toLowerCase(), color);
    }

    /** A colour name, #rgb or #rrggbb; null if s is none of them. */
    static Color parseColor(String s) {
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            if (hex.length() == 3) {
                hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                    .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
            }
            try {
                return hex.length() == 6 ? new Color(Integer.parseInt(hex, 16)) : null;
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return (Color) colors.get(s.toLowerCase());
    }
}
