package ice.storm.print.jdk12;

import ice.debug.Debug;
import ice.storm.StormPrinter;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * The pages of a StormPrinter as a java.awt.print job. Each page is the whole sheet: the printer
 * draws the decorations in the margins itself.
 */
public class PageableDocument implements Pageable, Printable {

    private final StormPrinter printer;
    private boolean printDialogVisible;

    public PageableDocument(StormPrinter printer) {
        this.printer = printer;
    }

    public void setPrintDialogVisible(boolean visible) {
        printDialogVisible = visible;
    }

    /** Prints on the default printer, or on the one the print dialog chooses unless it is cancelled. */
    public void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPageable(this);
        try {
            if (!printDialogVisible || job.printDialog())
                job.print();
        }
        catch (PrinterException e) {
            if (Debug.ex)
                Debug.ex(e);
        }
    }

    public int getNumberOfPages() {
        return printer.getPageCount();
    }

    public PageFormat getPageFormat(int pageIndex) {
        StormPageFormat format = printer.getStormPageFormat();
        PageFormat pf = new PageFormat();
        double w = format.getPageWidth();
        double h = format.getPageHeight();
        if (format.getOrientation() == 0) {
            pf.setOrientation(PageFormat.LANDSCAPE);
            w = h;
            h = format.getPageWidth();
        }
        Paper paper = new Paper();
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        pf.setPaper(paper);
        return pf;
    }

    public Printable getPrintable(int pageIndex) {
        return this;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        if (pageIndex >= printer.getPageCount())
            return NO_SUCH_PAGE;
        printer.printPage(g, pageIndex);
        return PAGE_EXISTS;
    }
}
