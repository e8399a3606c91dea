package ice.storm.print;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A text printed in the top or bottom margin of every page, at the left, centre or right.
 */
public abstract class AbstractPageDecoration {

    /** The alignments; TOP, LEFT, BOTTOM and RIGHT are also the margin sides of StormPageFormat. */
    public static final int CENTER = 0;
    public static final int TOP = 1;
    public static final int LEFT = 2;
    public static final int BOTTOM = 3;
    public static final int RIGHT = 4;

    private final String name;
    private final int verticalAlignment;
    private final int horizontalAlignment;

    protected AbstractPageDecoration(String name, int verticalAlignment, int horizontalAlignment) {
        this.name = name;
        this.verticalAlignment = verticalAlignment;
        this.horizontalAlignment = horizontalAlignment;
    }

    public String getName() {
        return name;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /** The text on the page of the index, of pageCount pages. */
    public abstract String getText(int pageIndex, int pageCount);

    /**
     * Draws the text in the header and footer font, centred in the height of its margin, on a
     * graphics whose origin is the corner of the page.
     */
    public void paint(Graphics g, StormPageFormat format, int pageIndex, int pageCount) {
        String text = getText(pageIndex, pageCount);
        g.setFont(format.getHeaderFooterFont());
        g.setColor(Color.black);
        FontMetrics fm = g.getFontMetrics();
        double left = format.getMargin(LEFT);
        double right = format.getPageWidth() - format.getMargin(RIGHT);
        double x = left;
        if (horizontalAlignment == CENTER)
            x = (left + right - fm.stringWidth(text)) / 2;
        else if (horizontalAlignment == RIGHT)
            x = right - fm.stringWidth(text);
        double margin = format.getMargin(verticalAlignment);
        double y = (margin - fm.getHeight()) / 2 + fm.getAscent();
        if (verticalAlignment == BOTTOM)
            y += format.getPageHeight() - margin;
        g.drawString(text, (int) x, (int) y);
    }
}
