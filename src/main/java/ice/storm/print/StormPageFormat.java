package ice.storm.print;

import ice.util.unit.Unit;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

/**
 * What a print job needs to know of the page: the paper and its orientation, the margins, the
 * scale, the decorations printed in the margins and the pilots' print options. Lengths are in
 * points, 72 to the inch, on the page as oriented.
 */
public class StormPageFormat implements Cloneable {

    public static final String[] PAPER_DISPLAY_NAMES = {
        "Letter", "Legal", "Executive", "Tabloid", "A3", "A4", "A5"
    };

    /** Width and height of each paper of PAPER_DISPLAY_NAMES, upright. */
    private static final double[][] PAPER_SIZES = {
        {612, 792}, {612, 1008}, {522, 756}, {792, 1224},
        {841.89, 1190.55}, {595.28, 841.89}, {419.53, 595.28}
    };

    private double paperWidth = 612;
    private double paperHeight = 792;
    /** 1 portrait, 0 landscape. */
    private int orientation = 1;
    /** By side: 1 top, 2 left, 3 bottom, 4 right. */
    private double[] margins = {0, 36, 36, 36, 36};
    private double scale = 1.0;
    private boolean scaleToFit;
    private Font headerFooterFont = new Font("SansSerif", Font.PLAIN, 10);
    private Vector decoration = new Vector();
    /** 3 the top viewport as laid out on screen, 1 every frame on its own. */
    private int framePrintFormat = 3;
    private boolean backgroundVisible;
    private boolean htmlSmartPaging = true;
    private int selectedViewportIndex;
    /** 0 points, 1 millimetres, 2 inches. */
    private int pageSetupDialogUnit;
    private boolean imageableAreaChanged;

    /** The index in PAPER_DISPLAY_NAMES of the paper of this size, either way up, or -1. */
    public static int findPageSize(Dimension size) {
        for (int i = 0; i < PAPER_SIZES.length; i++) {
            int w = (int) PAPER_SIZES[i][0];
            int h = (int) PAPER_SIZES[i][1];
            if ((size.width == w && size.height == h) || (size.width == h && size.height == w))
                return i;
        }
        return -1;
    }

    /** Takes the paper of the index in PAPER_DISPLAY_NAMES; -1 keeps the paper. */
    public void setPageSize(int index) {
        if (index >= 0) {
            paperWidth = PAPER_SIZES[index][0];
            paperHeight = PAPER_SIZES[index][1];
        }
    }

    public double getPageWidth() {
        return orientation == 1 ? paperWidth : paperHeight;
    }

    public double getPageHeight() {
        return orientation == 1 ? paperHeight : paperWidth;
    }

    public double getImageableWidth() {
        return getPageWidth() - margins[AbstractPageDecoration.LEFT] - margins[AbstractPageDecoration.RIGHT];
    }

    public double getImageableHeight() {
        return getPageHeight() - margins[AbstractPageDecoration.TOP] - margins[AbstractPageDecoration.BOTTOM];
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** The margin of the side in points. */
    public double getMargin(int side) {
        return margins[side];
    }

    public void setMargin(Unit length, int side) {
        margins[side] = length.getPoints();
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isScaleToFitEnabled() {
        return scaleToFit;
    }

    public void setScaleToFitEnabled(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public Font getHeaderFooterFont() {
        return headerFooterFont;
    }

    public void setHeaderFooterFont(Font font) {
        headerFooterFont = font;
    }

    /** The AbstractPageDecorations printed on each page. */
    public Vector getDecoration() {
        return decoration;
    }

    public void addDecoration(AbstractPageDecoration deco) {
        decoration.addElement(deco);
    }

    public int getFramePrintFormat() {
        return framePrintFormat;
    }

    public void setFramePrintFormat(int format) {
        framePrintFormat = format;
    }

    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
    }

    /** No choice sets it (the page setup's wrapping panel is never shown): text wraps at word breaks. */
    public boolean isTextWrappingEnabled() {
        return true;
    }

    public boolean isHtmlSmartPagingEnabled() {
        return htmlSmartPaging;
    }

    public void setHtmlSmartPaging(boolean smart) {
        htmlSmartPaging = smart;
    }

    public int getSelectedViewportIndex() {
        return selectedViewportIndex;
    }

    public void setSelectedViewportIndex(int index) {
        selectedViewportIndex = index;
    }

    public int getPageSetupDialogUnit() {
        return pageSetupDialogUnit;
    }

    public void setPageSetupDialogUnit(int unit) {
        pageSetupDialogUnit = unit;
    }

    /** Set when the document or the page changed, so that a printer lays its pages out again. */
    public boolean isImageableAreaChanged() {
        return imageableAreaChanged;
    }

    public void setImageableAreaChangedFlag(boolean changed) {
        imageableAreaChanged = changed;
    }

    /** A copy with its own margins and decoration list. */
    public Object clone() {
        try {
            StormPageFormat copy = (StormPageFormat) super.clone();
            copy.margins = margins.clone();
            copy.decoration = (Vector) decoration.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
