package ice.storm;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Prints a pilot's document page by page (Pilot.createPrinter).
 */
public interface StormPrinter {

    /** The size of the document to print. */
    Dimension getDimension();

    int getPageCount();

    int getPageIndex();

    void setPageIndex(int pageIndex);

    void printPage(Graphics g, int pageIndex);

    void dispose();
}
