package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A box of the layout. ox and oy place the border box in the coordinates of the parent box,
 * except for positioned boxes, whose ox and oy are absolute once laid out; width and height are
 * the border box. Text and inline boxes have their origin at their parent's, so the lines of a
 * block are in the block's coordinates.
 */
public class CSSBox {
    static final int UNSET = -123456;

    // Value ids of the computed properties the boxes read (CSSAttribs).
    static final int STATIC = 124, RELATIVE = 125, ABSOLUTE = 126, FIXED = 127;
    static final int NONE = CSSLookup.NONE, INLINE = CSSLookup.INLINE, INLINE_BLOCK = CSSLookup.value("inline-block"),
        LIST_ITEM = CSSLookup.LIST_ITEM;
    static final int LEFT = CSSLookup.LEFT, RIGHT = CSSLookup.value("right"), CENTER = CSSLookup.value("center"),
        BOTH = CSSLookup.value("both");
    static final int PRE = CSSLookup.value("pre"), NOWRAP = CSSLookup.value("nowrap");
    static final int DISC = CSSLookup.DISC, CIRCLE = CSSLookup.value("circle"), SQUARE = CSSLookup.value("square");
    static final int VISIBLE = CSSLookup.VISIBLE;
    // text_decoration bits
    static final int UNDERLINE = 1, OVERLINE = 2, LINE_THROUGH = 4;

    static final int TAG_BR = DOM.tagId("BR"), TAG_IMG = DOM.tagId("IMG"), TAG_OL = DOM.tagId("OL");

    private static final Graphics MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();

    CSSAttribs css;
    CSSLayout cssLayout;
    /** Non-zero when the element has dynamic (:hover, :active, :focus) styles. */
    int dynamic;
    /** The hover, active and focus bits the box is in. */
    private int pseudo;
    int ox, oy, width, height;
    int minWidth, maxWidth;
    CSSBox parentBox, next;
    CSSBox first, last;
    DNode node;
    private final byte type;
    Image backgroundImage;

    CSSBox(DNode node, CSSAttribs css, CSSLayout layout, byte type) {
        this.node = node;
        this.css = css;
        this.cssLayout = layout;
        this.type = type;
    }

    /**
     * The box of an element from its computed style, added to the parent (CSSMatcher.createCSSBox
     * calls this): none gives no box, a float a FloatBox in the flow around the element's block,
     * relative, absolute and fixed positions a PositionedBox, an inline block an atom in the line
     * (ButtonBox); :before and :after content goes to the layout's pseudo boxes.
     */
    static CSSBox createBox(DElement elem, CSSAttribs css, CSSBox parent, CSSLayout layout) {
        if (css.display == NONE) {
            return null;
        }
        applyCounters(css, layout);
        boolean floating = css.floating == LEFT || css.floating == RIGHT;
        boolean inline = !floating && (css.display == INLINE || css.display == INLINE_BLOCK);
        CSSBox box;
        if (css.position == ABSOLUTE || css.position == FIXED || css.position == RELATIVE && !inline) {
            box = new PositionedBox(elem, css, layout, (byte) 1, parent == null ? null : parent.last);
        } else if (inline && css.display == INLINE_BLOCK && !elem.isReplacedElement()) {
            box = new ButtonBox(elem, css, layout);
        } else if (inline) {
            box = new InlineBox(elem, css, layout);
        } else if (css.overflow != VISIBLE && parent != null) {
            box = new ScrollBox(elem, css, layout);
        } else {
            box = new BlockBox(elem, css, layout, (byte) 1);
        }
        box.dynamic = layout.dynamicStyles.get(elem) == null ? 0 : 1;
        if (css.display == LIST_ITEM) {
            ((BlockBox) box).marker = layout.getCounterValue("list-item", false, ".", css.list_style_type);
        }
        layout.pseudoBefore = pseudoBox(elem, css.before, layout);
        layout.pseudoAfter = pseudoBox(elem, css.after, layout);
        if (parent == null) {
            return box;
        }
        if (css.position == ABSOLUTE) {
            box.parentBox = parent;
            layout.addAbsoluteBox(box, parent);
        } else if (css.position == FIXED) {
            box.parentBox = parent;
            layout.addFixedBox(box);
        } else {
            parent.addChild(floating ? new FloatBox(box) : box);
            if (css.position == RELATIVE) {
                layout.addRelativeBox(box, parent);
            }
        }
        return box;
    }

    private static void applyCounters(CSSAttribs css, CSSLayout layout) {
        if (css.counter_reset != null) {
            layout.resetCounters(css.counter_reset);
        }
        if (css.counter_increment != null) {
            layout.incCounters(css.counter_increment);
        }
    }

    /** An inline box with the generated text of a :before or :after style, or null. */
    private static CSSBox pseudoBox(DElement elem, CSSAttribs css, CSSLayout layout) {
        if (css == null || css.content == null || css.display == NONE) {
            return null;
        }
        applyCounters(css, layout);
        layout.updateCounters(css.content);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < css.content.size(); i++) {
            Object item = css.content.elementAt(i);
            if (item instanceof String[]) {
                // attr(): {name}; counter(): {name, null, style}; counters(): {name, separator, style}
                String[] c = (String[]) item;
                String attr = c.length == 1 ? elem.getAttribute(c[0]) : null;
                sb.append(c.length == 1 ? (attr == null ? "" : attr) : layout.getCounterValue(c[0], c[1] != null, c[1],
                    CSSLookup.value(c[2] == null ? "decimal" : c[2])));
            } else {
                sb.append(item);
            }
        }
        CSSBox box = new InlineBox(elem, css, layout);
        box.addChild(new TextBox((DTextNode) elem.doc.createTextNode(sb.toString()), layout));
        return box;
    }

    static int getValueOrPercentage(int flags, int bit, int value, int base) {
        return (flags & bit) != 0 ? value * base / 100 : value;
    }

    static int len(int v) {
        return v == UNSET ? 0 : v;
    }

    /** The font of the style. */
    static Font font(CSSAttribs css) {
        return css.getTestedFont("");
    }

    static FontMetrics metrics(Font font) {
        synchronized (MEASURE) {
            return MEASURE.getFontMetrics(font);
        }
    }

    int getType() {
        return type;
    }

    DNode getDomNode() {
        return node;
    }

    CSSBox getFirstChild() {
        return first;
    }

    CSSBox getParentBox() {
        return parentBox;
    }

    void setParentBox(CSSBox parentBox) {
        this.parentBox = parentBox;
    }

    /** Appends the child; returns the box later siblings are added to. */
    CSSBox addChild(CSSBox child) {
        if (last == null) {
            first = child;
        } else {
            last.next = child;
        }
        last = child;
        child.next = null;
        child.setParentBox(this);
        return this;
    }

    void notifyChildrenGenerated() {
    }

    /** Positioned boxes keep absolute coordinates; they are painted and hit by the BoxList. */
    final boolean isPositioned() {
        return this instanceof PositionedBox;
    }

    boolean isInline() {
        return false;
    }

    int marginLeft() {
        return len(css.margin_left);
    }

    int marginRight() {
        return len(css.margin_right);
    }

    int marginTop() {
        return len(css.margin_top);
    }

    int marginBottom() {
        return len(css.margin_bottom);
    }

    /** Borders and padding left and right. */
    int extraWidth() {
        return css.border_left_width + css.padding_left + css.padding_right + css.border_right_width;
    }

    int extraHeight() {
        return css.border_top_width + css.padding_top + css.padding_bottom + css.border_bottom_width;
    }

    /** Sets minWidth and maxWidth: the narrowest and widest margin box the content wants. */
    void calcMinMaxWidths() {
        minWidth = maxWidth = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            c.calcMinMaxWidths();
            minWidth = Math.max(minWidth, c.minWidth);
            maxWidth = Math.max(maxWidth, c.maxWidth);
        }
    }

    void layout(int maxWidth, int maxHeight, FloatManager fm) {
    }

    /** Readies an inline-level box for the lines of a new layout. */
    void startLayout() {
    }

    /** Adds the inline-level box's pieces to the items of the lines. */
    void collectItems(ArrayList items) {
    }

    /** Adds the absolute position of this box's origin to p. */
    public void findAbsolutePosition(Point p) {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            p.x += b.ox;
            p.y += b.oy;
            if (b instanceof InlineBox) {
                p.x += ((InlineBox) b).relX;
                p.y += ((InlineBox) b).relY;
            }
            if (b.isPositioned()) {
                break;
            }
        }
    }

    /** The border box in absolute coordinates. */
    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    /**
     * The box at x, y, relative to this box's origin, with pt set to the point relative to the box
     * found.
     */
    CSSBox getBoxAt(int x, int y, Point pt) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return null;
        }
        CSSBox hit = getChildAt(x, y, pt);
        if (hit == null) {
            pt.setLocation(x, y);
            hit = this;
        }
        return hit;
    }

    CSSBox getChildAt(int x, int y, Point pt) {
        CSSBox hit = null;
        for (CSSBox c = first; c != null; c = c.next) {
            if (!c.isPositioned() && !(c instanceof FloatBox)) {
                CSSBox h = c.getBoxAt(x - c.ox, y - c.oy, pt);
                if (h != null) {
                    hit = h;
                }
            }
        }
        return hit;
    }

    /** Paints the box; g has its origin at the parent's origin. */
    public void paint(Graphics g) {
        if ((css.misc & 1) != 0 && parentBox != null) {
            paintBackground(g, g.getClipBounds(), ox, oy, width, height, 0);
            paintBorder(g, ox, oy);
        }
        paintOutline();
        g.translate(ox, oy);
        paintContent(g);
        g.translate(-ox, -oy);
    }

    /** Hands the box's outline, if its style has one, to the outline painter. */
    void paintOutline() {
        if (css.outline_width > 0 && css.outline_color != null) {
            Rectangle r = new Rectangle();
            findBoundingBox(r);
            cssLayout.outlinePainter.addOutline(this, r);
        }
    }

    /** Paints the children; g has its origin at this box's origin. */
    void paintContent(Graphics g) {
        for (CSSBox c = first; c != null; c = c.next) {
            if (!c.isPositioned()) {
                c.paint(g);
            }
        }
    }

    /**
     * Fills x, y, w, h with the background colour and image. A fixed background image is placed
     * at the top left of the clip, the visible part of the document.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int flags) {
        CSSAttribs bg = css;
        Image img = backgroundImage;
        if (parentBox == null && bg.background_color == null && img == null && first != null) {
            // The root takes the body's background when it has none of its own.
            for (CSSBox c = first; c != null; c = c.next) {
                if (c.node != null && c.node.tagId == DOM.BODY) {
                    bg = c.css;
                    img = c.backgroundImage;
                }
            }
        }
        // A print layout leaves the backgrounds out unless the page format asks for them.
        if (bg.background_color != null && cssLayout.getPrintBack()) {
            g.setColor(bg.background_color);
            g.fillRect(x, y, w, h);
        }
        if (img == null) {
            return;
        }
        int iw = img.getWidth(null), ih = img.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        int sx = x, sy = y;
        if ((bg.background_params & 4) != 0 && clip != null) {
            sx = clip.x;
            sy = clip.y;
        }
        Graphics cg = g.create();
        cg.clipRect(x, y, w, h);
        int ex = (bg.background_params & 1) != 0 ? x + w : sx + 1;
        int ey = (bg.background_params & 2) != 0 ? y + h : sy + 1;
        for (int ty = sy - ((bg.background_params & 2) != 0 ? (sy - y + ih - 1) / ih * ih : 0); ty < ey; ty += ih) {
            for (int tx = sx - ((bg.background_params & 1) != 0 ? (sx - x + iw - 1) / iw * iw : 0); tx < ex; tx += iw) {
                cg.drawImage(img, tx, ty, null);
            }
        }
        cg.dispose();
    }

    void paintBorder(Graphics g, int x, int y) {
        CSSAttribs c = css;
        Color fg = c.color;
        if (c.border_top_width > 0) {
            g.setColor(c.border_top_color != null ? c.border_top_color : fg);
            g.fillRect(x, y, width, c.border_top_width);
        }
        if (c.border_bottom_width > 0) {
            g.setColor(c.border_bottom_color != null ? c.border_bottom_color : fg);
            g.fillRect(x, y + height - c.border_bottom_width, width, c.border_bottom_width);
        }
        if (c.border_left_width > 0) {
            g.setColor(c.border_left_color != null ? c.border_left_color : fg);
            g.fillRect(x, y, c.border_left_width, height);
        }
        if (c.border_right_width > 0) {
            g.setColor(c.border_right_color != null ? c.border_right_color : fg);
            g.fillRect(x + width - c.border_right_width, y, c.border_right_width, height);
        }
    }

    /** Loads the background image through the pilot; the page is repainted when it arrives. */
    void loadBackgroundImage(DDocument doc) {
        String url = doc.resolveUrl(css.background_image.toString());
        cssLayout.getObjectPool().loadImage(url, new ObjectPool.ImageTarget() {
            public void imageLoaded(Image image) {
                backgroundImage = image;
                if (cssLayout.docPane != null) {
                    cssLayout.docPane.reqRepaint();
                }
            }
        });
    }

    /**
     * Swaps in the element's style for its states (dynamicStyles holds them by the CSSLayout.PSEUDO_*
     * bits) after the event type.
     */
    void applyDynamicStyle(int eventType) {
        // The state goes to the nearest box up the tree that has the styles: text has none.
        if (dynamic == 0 || node == null) {
            if (parentBox != null) {
                parentBox.applyDynamicStyle(eventType);
            }
            return;
        }
        CSSAttribs[] styles = (CSSAttribs[]) cssLayout.dynamicStyles.get(node);
        if (styles == null) {
            return;
        }
        switch (eventType) {
            case 5: pseudo |= CSSLayout.PSEUDO_HOVER; break;
            case 7: pseudo &= ~(CSSLayout.PSEUDO_HOVER | CSSLayout.PSEUDO_ACTIVE); break;
            case 3: pseudo |= CSSLayout.PSEUDO_ACTIVE; break;
            case 4: pseudo &= ~CSSLayout.PSEUDO_ACTIVE; break;
            case 21: pseudo |= CSSLayout.PSEUDO_FOCUS; break;
            case 22: pseudo &= ~CSSLayout.PSEUDO_FOCUS; break;
        }
        CSSAttribs style = styles[pseudo] != null ? styles[pseudo] : styles[0];
        if (style != null && style != css) {
            setStyle(css, style);
            if (cssLayout.docPane != null) {
                cssLayout.docPane.reqRepaint();
            }
        }
    }

    /** Replaces the style here and in the text boxes that share it. */
    private void setStyle(CSSAttribs old, CSSAttribs style) {
        css = style;
        for (CSSBox c = first; c != null; c = c.next) {
            if (c.css == old && (c instanceof TextBox || c instanceof ObjectBox)) {
                c.setStyle(old, style);
            }
        }
    }

    /** Sets the visible bit of the box and of the descendants that take it from their parent. */
    void propagateVisibility(short misc, boolean inflow) {
        for (CSSBox c = first; c != null; c = c.next) {
            if (c.css != css && (c.css.misc & 0x20) != 0) {
                c.css.misc = (short) ((c.css.misc & ~1) | (misc & 1));
            }
            c.propagateVisibility(c.css.misc, inflow);
        }
    }

    void dispose() {
        for (CSSBox c = first; c != null; ) {
            CSSBox n = c.next;
            c.dispose();
            c.parentBox = null;
            c.next = null;
            c = n;
        }
        first = last = null;
        backgroundImage = null;
    }

    /** Counts the characters, words or sentences in the box; p.x runs on, p.y is the state. */
    int getCount(int type, Point p) {
        int n = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            n += c.getCount(type, p);
        }
        return n;
    }

    int getStartingCharacterOffset() {
        for (CSSBox c = first; c != null; c = c.next) {
            int off = c.getStartingCharacterOffset();
            if (off >= 0) {
                return off;
            }
        }
        return first == null ? 0 : -1;
    }

    String getText(int type, int index, AccessPosition pos) {
        return null;
    }

    /** The text box that holds the unit index of the type, or null. */
    CSSBox findChildByIndex(int type, int index) {
        for (CSSBox c = first; c != null; c = c.next) {
            CSSBox b = c.findChildByIndex(type, index);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
