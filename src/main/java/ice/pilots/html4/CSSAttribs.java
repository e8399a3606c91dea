package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The computed style of an element. Fields are named after their properties (float is
 * floating). Lengths are pixels at the zoom; -123456 is auto or none; a keyword is its value id
 * (CSSLookup.VALUES). A length in percent keeps the percentage and sets its bit in
 * percentage_flag (CSSLookup.PERCENT_BITS: left 16, right 131072, top 524288, bottom 4,
 * width 1048576, height 8, ...).
 */
public class CSSAttribs {

    private static final String INHERITED = "color font_family font_size font_style font_variant"
        + " font_weight letter_spacing line_height line_scale list_style_image list_style_position"
        + " list_style_type text_align text_decoration text_indent text_transform white_space"
        + " word_spacing cursor direction border_collapse border_spacing caption_side empty_cells";
    private static Field[] inherited;

    final StormData sdata;
    final int zoom;

    int display = CSSLookup.INLINE;
    int position = CSSLookup.STATIC;
    int floating = CSSLookup.NONE;
    int clear = CSSLookup.NONE;
    int left = CSSBox.UNSET;
    int top = CSSBox.UNSET;
    int right = CSSBox.UNSET;
    int bottom = CSSBox.UNSET;
    int width = CSSBox.UNSET;
    int height = CSSBox.UNSET;
    int min_width;
    int min_height;
    int max_width = CSSBox.UNSET;
    int max_height = CSSBox.UNSET;
    int margin_top;
    int margin_right;
    int margin_bottom;
    int margin_left;
    int padding_top;
    int padding_right;
    int padding_bottom;
    int padding_left;
    int border_top_width;
    int border_right_width;
    int border_bottom_width;
    int border_left_width;
    int border_top_style = CSSLookup.NONE;
    int border_right_style = CSSLookup.NONE;
    int border_bottom_style = CSSLookup.NONE;
    int border_left_style = CSSLookup.NONE;
    /** Null is the colour of the text. */
    Color border_top_color;
    Color border_right_color;
    Color border_bottom_color;
    Color border_left_color;
    int z_index;
    CSSRect clip;
    int overflow = CSSLookup.VISIBLE;
    /** Bit 1 visible; bit 0x20 the visibility is the parent's. */
    short misc = 1;
    int percentage_flag;

    Color color = Color.black;
    /** Null is transparent. */
    Color background_color;
    /** The URL of the image, relative to the document unless a linked style sheet gave it. */
    Object background_image;
    /** Bits 1 repeat-x, 2 repeat-y, 4 fixed. */
    int background_params = 3;
    int background_x;
    int background_y;

    String[] font_family;
    int font_size;
    int font_style = CSSLookup.NORMAL;
    int font_variant = CSSLookup.NORMAL;
    int font_weight = 400;
    /** -123456 is normal. */
    int line_height = CSSBox.UNSET;
    /** The factor of a line height given as a number, which the children inherit; else 0. */
    float line_scale;
    int letter_spacing;
    int word_spacing;
    int text_indent;
    int text_align = CSSLookup.LEFT;
    /** Bits 1 underline, 2 overline, 4 line-through, 8 blink; passed on to the children. */
    int text_decoration;
    int text_transform = CSSLookup.NONE;
    int white_space = CSSLookup.NORMAL;
    int vertical_align = CSSLookup.BASELINE;
    int direction = CSSLookup.LTR;
    int unicode_bidi = CSSLookup.NORMAL;

    int list_style_type = CSSLookup.DISC;
    int list_style_position = CSSLookup.OUTSIDE;
    String list_style_image;
    /** Counter names each followed by an Integer. */
    Vector counter_reset;
    Vector counter_increment;
    /** Of a :before or :after style: strings, and String[] {name, separator, style} of counters. */
    Vector content;
    /** The styles of the :before and :after content, null when there is none. */
    CSSAttribs before;
    CSSAttribs after;

    /** A java.awt.Cursor id, -1 for auto. */
    int cursor = -1;
    /** Null is invert. */
    Color outline_color;
    int outline_style = CSSLookup.NONE;
    int outline_width;

    int border_collapse = CSSLookup.SEPARATE;
    int border_spacing;
    int caption_side = CSSLookup.TOP;
    int empty_cells = CSSLookup.SHOW;
    int table_layout = CSSLookup.AUTO;

    /** The initial style at the zoom (256 = 100%). */
    CSSAttribs(StormData sdata, int zoom) {
        this.sdata = sdata;
        this.zoom = zoom;
        font_size = Math.round(sdata.fontCache.getBaseFontSize() * zoom / 256f);
        outline_width = Math.round(3 * zoom / 256f);
    }

    /** The style a child of parent starts with; a null parent gives the initial style. */
    CSSAttribs(StormData sdata, CSSAttribs parent) {
        this(sdata, parent == null ? 256 : parent.zoom);
        if (parent == null) {
            return;
        }
        try {
            for (int i = 0; i < inherited().length; i++) {
                inherited[i].set(this, inherited[i].get(parent));
            }
        }
        catch (IllegalAccessException e) {
            // the fields are the class's own
        }
        percentage_flag = parent.percentage_flag & 262144;  // text-indent
        misc = (short) (parent.misc & 1 | 0x20);
    }

    private static synchronized Field[] inherited() {
        if (inherited == null) {
            String[] names = INHERITED.split(" ");
            inherited = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                try {
                    inherited[i] = CSSAttribs.class.getDeclaredField(names[i]);
                }
                catch (NoSuchFieldException e) {
                    throw new Error(e.toString());
                }
            }
        }
        return inherited;
    }

    /** The font of the first family that can show all of text, else of the first one found. */
    public Font getTestedFont(String text) {
        int style = (font_weight >= 600 ? Font.BOLD : Font.PLAIN)
            | (font_style == CSSLookup.NORMAL ? Font.PLAIN : Font.ITALIC);
        Font found = null;
        for (int i = 0; font_family != null && i < font_family.length; i++) {
            String family = sdata.fontCache.findFamily(font_family[i]);
            if (family != null) {
                Font font = sdata.fontCache.getFont(family, style, font_size);
                if (font.canDisplayUpTo(text) < 0) {
                    return font;
                }
                found = found == null ? font : found;
            }
        }
        return found != null ? found : sdata.fontCache.getFont(null, style, font_size);
    }
}
