package ice.pilots.html4;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Hashtable;

/**
 * The fonts of the pages of one engine, with the ice.pilots.html4.* font settings: the minimum
 * size, the size of "medium" and the family used when no family of a page is found.
 */
class FontCache {

    private static Hashtable installed;
    private static final Hashtable GENERIC = new Hashtable();
    static {
        String[] pairs = ("serif Serif sans-serif SansSerif monospace Monospaced cursive Serif"
            + " fantasy Serif").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            GENERIC.put(pairs[i], pairs[i + 1]);
        }
    }

    private final Hashtable fonts = new Hashtable();
    private int minSize = 1;
    private int baseSize = 16;
    private String baseFamily = "Serif";

    void setMinFontSize(int size) {
        minSize = size;
    }

    void setBaseFontSize(int size) {
        baseSize = size;
    }

    void setBaseFontFamily(String family) {
        baseFamily = family;
    }

    int getBaseFontSize() {
        return baseSize;
    }

    /** The Java family of a CSS family name, or null when no such font is installed. */
    String findFamily(String name) {
        String lower = name.toLowerCase();
        String generic = (String) GENERIC.get(lower);
        if (generic != null) {
            return generic;
        }
        synchronized (FontCache.class) {
            if (installed == null) {
                installed = new Hashtable();
                String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                for (int i = 0; i < names.length; i++) {
                    installed.put(names[i].toLowerCase(), names[i]);
                }
            }
            return (String) installed.get(lower);
        }
    }

    /** The font of a Java family; null is the base family. */
    synchronized Font getFont(String family, int style, int size) {
        if (family == null) {
            family = findFamily(baseFamily);
            family = family == null ? "Serif" : family;
        }
        size = Math.max(size, minSize);
        String key = family + '/' + style + '/' + size;
        Font font = (Font) fonts.get(key);
        if (font == null) {
            font = new Font(family, style, size);
            fonts.put(key, font);
        }
        return font;
    }
}
