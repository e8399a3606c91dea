package ice.storm;

import ice.storm.print.StormPageFormat;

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

    /** Paints the page, margins included, on a graphics whose origin is the corner of the page. */
    void printPage(Graphics g, int pageIndex);

    StormPageFormat getStormPageFormat();

    /** The format is kept, not copied: the pages follow its later changes. */
    void setStormPageFormat(StormPageFormat format);

    void dispose();
}
