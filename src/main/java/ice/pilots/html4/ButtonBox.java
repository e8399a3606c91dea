/*
 * Wraps an inner BlockBox that receives all the children, and appears in its parent's lines as one
 * atomic item sized to the block's maxWidth. startLayout lays the block out with a fresh
 * FloatManager, so floats inside the button stay apart from the page's. collectItems reads the
 * width that startLayout copies, so it must run after it, as BlockBox.layout does.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

/**
 * A BUTTON: an atom in the line whose content is laid out in an inner block, shrunk to fit.
 */
class ButtonBox extends CSSBox {
    private final BlockBox block;

    ButtonBox(DElement elem, CSSAttribs css, CSSLayout layout) {
        super(elem, css, layout, (byte) 4);
        block = new BlockBox(elem, css, layout, (byte) 1);
        first = last = block;
        block.parentBox = this;
    }

    CSSBox getBlock() {
        return block;
    }

    CSSBox addChild(CSSBox child) {
        block.addChild(child);
        return this;
    }

    boolean isInline() {
        return true;
    }

    void calcMinMaxWidths() {
        block.calcMinMaxWidths();
        // Min equals max, so the button is never narrowed below its preferred width.
        minWidth = maxWidth = block.maxWidth;
    }

    void startLayout() {
        FloatManager fm = new FloatManager(0, block.maxWidth);
        block.layout(block.maxWidth, 0, fm);
        width = block.width;
        height = block.height;
    }

    void collectItems(ArrayList items) {
        BlockBox.Item it = new BlockBox.Item(BlockBox.Item.ATOM, this);
        it.w = width + marginLeft() + marginRight();
        items.add(it);
    }

    public void paint(Graphics g) {
        g.translate(ox, oy);
        block.paint(g);
        g.translate(-ox, -oy);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        // x and y are relative to the button's origin, matching the translate in paint.
        return x < 0 || y < 0 || x >= width || y >= height ? null : block.getBoxAt(x, y, pt);
    }
}
