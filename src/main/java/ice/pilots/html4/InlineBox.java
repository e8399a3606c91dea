package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * An inline element. Its children's lines belong to the containing block, so the box has its
 * origin there; a relatively positioned one is moved by relX and relY.
 */
class InlineBox extends CSSBox {
    int relX, relY;

    InlineBox(DElement elem, CSSAttribs css, CSSLayout layout) {
        super(elem, css, layout, (byte) 0);
    }

    boolean isInline() {
        return true;
    }

    void startLayout() {
        for (CSSBox c = first; c != null; c = c.next) {
            c.startLayout();
        }
    }

    void collectItems(ArrayList items) {
        if (node != null && node.tagId == TAG_BR) {
            items.add(new BlockBox.Item(BlockBox.Item.BREAK, this));
        }
        for (CSSBox c = first; c != null; c = c.next) {
            c.collectItems(items);
        }
    }

    /** The block that stands for this box as the parent of a positioned box. */
    CSSBox inline2Block() {
        CSSBox b = this;
        while (b.parentBox != null && b.isInline()) {
            b = b.parentBox;
        }
        return b;
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        return getChildAt(x - relX, y - relY, pt);
    }

    public void paint(Graphics g) {
        if ((css.misc & 1) != 0 && css.background_color != null && cssLayout.getPrintBack()) {
            g.setColor(css.background_color);
            g.translate(relX, relY);
            paintBackgrounds(g, this);
            g.translate(-relX, -relY);
        }
        paintOutline();
        g.translate(relX, relY);
        paintContent(g);
        g.translate(-relX, -relY);
    }

    private static void paintBackgrounds(Graphics g, CSSBox box) {
        for (CSSBox c = box.first; c != null; c = c.next) {
            if (c instanceof TextBox) {
                ((TextBox) c).paintFragmentBackgrounds(g);
            } else if (c instanceof InlineBox) {
                paintBackgrounds(g, c);
            }
        }
    }

    /** The union of the children's bounds, absolute. */
    void findBoundingBox(Rectangle r) {
        r.setBounds(0, 0, 0, 0);
        Rectangle c = new Rectangle();
        for (CSSBox b = first; b != null; b = b.next) {
            b.findBoundingBox(c);
            if (c.width > 0 || c.height > 0) {
                if (r.width == 0 && r.height == 0) {
                    r.setBounds(c);
                } else {
                    r.add(c);
                }
            }
        }
    }
}
