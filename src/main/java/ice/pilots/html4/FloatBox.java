package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

/**
 * Holds the place of a float in the flow. The float's block is its only child; the FloatPainter
 * paints it and hit tests it, the FloatManager places it.
 */
class FloatBox extends CSSBox {
    private final CSSBox block;
    /** The next float placed by the same FloatManager. */
    FloatBox nextFloat;

    FloatBox(CSSBox block) {
        super(block.node, block.css, block.cssLayout, (byte) 2);
        this.block = block;
        first = last = block;
        block.parentBox = this;
    }

    CSSBox getBlock() {
        return block;
    }

    void calcMinMaxWidths() {
        block.calcMinMaxWidths();
        minWidth = block.minWidth;
        maxWidth = block.maxWidth;
    }

    /** Lays the block out shrunk to fit in avail; width and height become its margin box. */
    void layoutFloat(int avail) {
        int w = block.css.width != UNSET ? avail : Math.min(Math.max(block.minWidth, avail), block.maxWidth);
        FloatManager fm = new FloatManager(0, w);
        block.ox = block.marginLeft();
        block.oy = block.marginTop();
        block.layout(w, 0, fm);
        block.height += fm.skipTill(w);
        width = block.width + block.marginLeft() + block.marginRight();
        height = block.height + block.marginTop() + block.marginBottom();
    }

    void collectItems(ArrayList items) {
        items.add(new BlockBox.Item(BlockBox.Item.FLOAT, this));
    }

    public void paint(Graphics g) {
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        return null;
    }
}
