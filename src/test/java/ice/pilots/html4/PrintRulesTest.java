/*
 * Checks how the HTML pilot's printer pages and paints a fixed page. setUp loads twenty 50-pixel
 * lines into a shown AWT frame through StormBase. It waits for the "contentLoading" end event and
 * for the text field to appear, then takes a printer from the pilot. Each test sets a
 * StormPageFormat on that printer. It then reads page counts and break offsets from the printer's
 * own CSS layout, or paints a page into an image with page and samples pixels. tearDown disposes
 * the printer, then the base, then the frame.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.print.StormPageFormat;
import ice.storm.print.jdk12.PageableDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How ThePrinter lays a document out and cuts it into pages, and prints them through a PrinterJob. */
public class PrintRulesTest {

    /**
     * Gives each test a fresh directory for a.html, removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final StormBase base = new StormBase();
    private final Frame frame = new Frame();
    /**
     * Both are set in setUp only after loading has ended, so every test sees a laid-out page.
     */
    private ThePilot pilot;
    private ThePrinter printer;

    @Before
    public void setUp() throws Exception {
        // Starts with no permits, so the tryAcquire below succeeds only after the listener has
        // seen the end of loading.
        Semaphore loaded = new Semaphore(0);
        // Registered before renderContent, so the end event cannot fire before anyone listens.
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue()))
                loaded.release();
        }, null);
        // With the "awt" toolkit the input is expected as a java.awt.TextField, which is what find
        // looks for.
        base.setComponentToolkitName("awt");
        base.setContainer(frame, "main");
        frame.setSize(400, 300);
        frame.setVisible(true);
        // Twenty lines 50 pixels high: 1000 pixels in all.
        String lines = "<p style='margin: 0'>line</p>".repeat(19) + "<p style='margin: 0'>line <input name=q></p>";
        File f = temp.newFile("a.html");
        // Zero margins start the first line at 0, so line edges fall on multiples of 50; the red
        // body is what the background test samples.
        Files.write(f.toPath(), ("<html><head><style>p {font-size: 20px; line-height: 50px}</style>"
            + "</head><body style='margin: 0; background: #f00'>" + lines + "</body></html>").getBytes("UTF-8"));
        base.renderContent(f.toURI().toString(), null, "main");
        // Setup fails if loading has not ended within ten seconds.
        assertTrue(loaded.tryAcquire(10, TimeUnit.SECONDS));
        // The control may be added to the frame after loading ends; this polls up to 100 times 50
        // ms without failing, so find can still return null later.
        for (int i = 0; i < 100 && find(frame) == null; i++)
            Thread.sleep(50);
        pilot = (ThePilot) base.findViewportByName("main").getPilot();
        printer = (ThePrinter) pilot.createPrinter();
    }

    @After
    public void tearDown() {
        printer.dispose();
        base.dispose();
        frame.dispose();
    }

    @Test
    public void smartPagingBreaksAboveTheCutLineAndTheScreenKeepsItsControls() throws Exception {
        StormPageFormat format = new StormPageFormat(); // Letter, 36 point margins: 540 x 720
        printer.setStormPageFormat(format);
        // The array is read once here. The check for 720 further down expects the printer to
        // refill this same array when the format changes.
        int[] breaks = printer.getCSSLayout().breaks;
        // The line from 700 to 750 crosses the 720 page height, so smart paging cuts above it at
        // 700. The 1000 pixels then make pages 0–700 and 700–1000.
        assertEquals(2, printer.getPageCount());
        assertEquals(700, breaks[1]);
        assertEquals(1000, breaks[2]);

        // Without smart paging the cut falls at exactly 720, through that line; 1000 is still
        // under 1440, so there are still two pages.
        format.setHtmlSmartPaging(false);
        assertEquals(2, printer.getPageCount());
        assertEquals(720, breaks[1]);

        // The form control stays with its box on screen, and is printed after the last line's
        // "line", 250 points down the second page.
        TextField field = find(frame);
        // Found on the runtime class; setAccessible lets the call through even when the declaring
        // class is not public.
        Method getBox = field.getClass().getMethod("getBox");
        getBox.setAccessible(true);
        // The box still belongs to the pilot's screen layout, not to the printer's.
        assertSame(pilot.getCSSLayout(), ((CSSBox) getBox.invoke(field)).cssLayout);
        // With the break at 720, the last line starts at 950 − 720 = 230, plus the 36-point top
        // margin = 266. The scanned band y 260–299 covers it.
        BufferedImage second = page(1);
        boolean printed = false;
        for (int x = 100; x < 240; x++)
            for (int y = 260; y < 300; y++)
                printed |= (second.getRGB(x, y) & 0xffffff) != 0xffffff;
        assertTrue(printed);
    }

    @Test
    public void theScaleWidensAndLengthensThePage() {
        StormPageFormat format = new StormPageFormat();
        format.setScale(0.5);
        printer.setStormPageFormat(format);
        assertEquals(1, printer.getPageCount());
        assertEquals(1080, printer.getCSSLayout().getWidth());

        format.setScale(2);
        format.setOrientation(0); // 720 x 540 over 2: pages of 250, lines of 50
        // 1000 pixels in pages of 250 make four.
        assertEquals(4, printer.getPageCount());
        assertEquals(360, printer.getCSSLayout().getWidth());
        // An index past the end is clamped to the last page, 3.
        printer.setPageIndex(7);
        assertEquals(3, printer.getPageIndex());
    }

    @Test
    public void aPrinterJobPrintsEveryPageOnTheTurnedPaper() throws Exception {
        StormPageFormat format = new StormPageFormat();
        format.setOrientation(0);
        printer.setStormPageFormat(format);
        // Wraps the printer as a java.awt.print.Pageable for the PrinterJob.
        PageableDocument pages = new PageableDocument(printer);
        assertEquals(PageFormat.LANDSCAPE, pages.getPageFormat(0).getOrientation());
        // Landscape Letter is 792 points wide.
        assertEquals(792, pages.getPageFormat(0).getWidth(), 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrinterJob job = PrinterJob.getPrinterJob();
        // A stream print service writes PostScript into memory, so no physical printer is
        // involved; the first matching factory is taken.
        job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out));
        job.setPageable(pages);
        job.print();
        String ps = out.toString("ISO-8859-1");
        // Splitting on n "%%Page:" markers gives n + 1 parts. Two pages match 1000 pixels over a
        // landscape height of 540.
        assertEquals(2, ps.split("%%Page:").length - 1);
    }

    @Test
    public void backgroundsArePrintedOnlyWhenTheFormatAsksForThem() {
        StormPageFormat format = new StormPageFormat();
        printer.setStormPageFormat(format);
        // The point lies in the body, which is red on screen; the default format prints it white.
        assertEquals(0xffffff, pixel(300, 100));
        format.setBackgroundVisible(true);
        assertEquals(0xff0000, pixel(300, 100));
    }

    /**
     * Masks off the alpha byte so results compare as plain 0xRRGGBB.
     */
    private int pixel(int x, int y) {
        return page(0).getRGB(x, y) & 0xffffff;
    }

    /**
     * Paints one page into a Letter-size 612 x 792 image prefilled white, so anything the printer
     * leaves unpainted reads 0xffffff.
     */
    private BufferedImage page(int index) {
        BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 612, 792);
        printer.printPage(g, index);
        g.dispose();
        return image;
    }

    /**
     * Depth-first search of the AWT tree; returns the first TextField, or null if there is none.
     */
    static TextField find(Container c) {
        for (Component child : c.getComponents()) {
            TextField f = child instanceof TextField ? (TextField) child
                : child instanceof Container ? find((Container) child) : null;
            if (f != null)
                return f;
        }
        return null;
    }
}
