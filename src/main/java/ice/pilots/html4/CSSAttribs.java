package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;

/** Skeleton: filled by the CSS issue. */
public class CSSAttribs {
    Object background_image;
    int background_params;
    int bottom;
    CSSRect clip;
    int cursor;
    int display;
    int height;
    int left;
    int margin_bottom;
    int margin_left;
    int margin_right;
    int margin_top;
    short misc;
    Color outline_color;
    int outline_width;
    int percentage_flag;
    int position;
    int right;
    int top;
    int width;
    int z_index;
    CSSAttribs(StormData sdata, int zoom) { throw new UnsupportedOperationException("skeleton"); }
    CSSAttribs(StormData sdata, Object parent) { throw new UnsupportedOperationException("skeleton"); }
    public Font getTestedFont(String text) { throw new UnsupportedOperationException("skeleton"); }
}
