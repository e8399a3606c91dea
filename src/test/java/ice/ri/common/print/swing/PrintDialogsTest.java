/*
 * Drives the page setup and print preview dialogs against a StormBase viewport that shows a
 * generated two-page document in an AWT frame. Each dialog's showDialog runs as a FutureTask
 * queued on the event thread, while the test thread finds the open window by title with window,
 * changes its controls inside onEdt, and takes the resulting StormPageFormat from the task once
 * the dialog closes. Buttons and combo boxes are located by their text or first item through the
 * all search, and drawn pages are checked by painting into an image and looking for dark pixels
 * with ink. Printer job dialogs are answered with Cancel, or with OK when they are a message box.
 */
package ice.ri.common.print.swing;

import static org.junit.Assert.*;

import ice.ri.common.dialog.swing.DecimalJTextField;
import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.AbstractPageDecoration;
import ice.storm.print.PageNumberPageDecoration;
import ice.storm.print.StormPageFormat;
import ice.storm.print.StringPageDecoration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page setup and print preview, through the dialogs on a viewport of StormBase. */
public class PrintDialogsTest {

    /**
     * A folder per test for the generated HTML files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final StormBase base = new StormBase();
    private JFrame frame;
    private Viewport viewport;

    @Before
    public void setUp() throws Exception {
        // Released when the loading of content ends, so setUp can wait for the document.
        Semaphore loaded = new Semaphore(0);
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue()))
                loaded.release();
        }, null);
        onEdt(() -> {
            frame = new JFrame("owner");
            frame.setSize(700, 600);
            frame.setVisible(true);
        });
        base.setComponentToolkitName("awt");
        base.setContainer(frame, "main");
        // Twenty lines 50 pixels high: two pages of Letter with margins of half an inch.
        File f = temp.newFile("a.html");
        Files.write(f.toPath(), ("<html><head><title>Two pages</title></head><body style='margin: 0'>"
            + "<p style='margin: 0; font-size: 20px; line-height: 50px'>A line of the document to print.</p>".repeat(20)
            + "</body></html>").getBytes("UTF-8"));
        base.renderContent(f.toURI().toString(), null, "main");
        // setUp fails if loading has not ended within ten seconds.
        assertTrue(loaded.tryAcquire(10, TimeUnit.SECONDS));
        viewport = base.findViewportByName("main");
    }

    @After
    public void tearDown() throws Exception {
        base.dispose();
        onEdt(frame::dispose);
    }

    @Test(timeout = 60000)
    public void pageSetupReturnsTheChoicesAndShowsThemAgainInEachLayout() throws Exception {
        // Repeats the same steps for each layout constant from TABBED_LAYOUT to TREE_LAYOUT.
        for (int layout = PageSetupDialog.TABBED_LAYOUT; layout <= PageSetupDialog.TREE_LAYOUT; layout++) {
            FutureTask<StormPageFormat> shown = pageSetup(new StormPageFormat(), layout);
            JDialog dialog = window("Page Setup");
            // In the button layout the units choice sits behind the Advanced button, in a dialog
            // of its own; the other layouts show it in the main dialog.
            if (layout == PageSetupDialog.BUTTON_LAYOUT) {
                SwingUtilities.invokeLater(button(dialog, "Advanced")::doClick);
                JDialog advanced = window("Advanced");
                onEdt(() -> combo(advanced, "Points").setSelectedItem("Millimeters"));
                onEdt(button(advanced, "OK")::doClick);
            }
            // Zero only for the button layout, whose units were already set.
            int notButtons = layout - PageSetupDialog.BUTTON_LAYOUT;
            onEdt(() -> {
                if (notButtons != 0)
                    combo(dialog, "Points").setSelectedItem("Millimeters");
                combo(dialog, "Letter").setSelectedItem("A4");
                button(dialog, "Landscape").doClick();
                button(dialog, "Shrink to Fit Paper Width").doClick();
                // Margin fields in the dialog's order, set to 20, 15, 10 and 5 millimetres.
                List<DecimalJTextField> margins = all(dialog, DecimalJTextField.class);
                for (int i = 0; i < 4; i++) // top, left, bottom, right
                    margins.get(i).setText(String.valueOf(20 - 5 * i));
                // The top left box gets Title and the bottom centre one Page # of #, in the order
                // decorationBoxes gives.
                decorationBoxes(dialog).get(0).setSelectedItem("Title");
                decorationBoxes(dialog).get(3).setSelectedItem("Page # of #");
                button(dialog, "OK").doClick();
            });
            StormPageFormat format = shown.get(10, TimeUnit.SECONDS);

            // Orientation 0 is PageFormat.LANDSCAPE, so the width is the long side of A4; each
            // margin is its millimetres times 72/25.4 points, for example 20 mm gives about 56.69.
            assertEquals(0, format.getOrientation());
            assertEquals(841.89, format.getPageWidth(), 0.01);
            for (int i = 0; i < 4; i++)
                assertEquals((20 - 5 * i) * 72 / 25.4, format.getMargin(new int[] {1, 2, 3, 4}[i]), 1e-9);
            assertTrue(format.isScaleToFitEnabled());
            assertEquals(1, format.getPageSetupDialogUnit());
            AbstractPageDecoration title = (AbstractPageDecoration) format.getDecoration().get(0);
            AbstractPageDecoration page = (AbstractPageDecoration) format.getDecoration().get(1);
            // Only the two boxes not left Blank become decorations; the title one reads the
            // document's title, and the page number one, asked for page index 1 of 3, reads Page 2
            // of 3.
            assertEquals(2, format.getDecoration().size());
            assertEquals(List.of("Two pages", AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT,
                    "Page 2 of 3", AbstractPageDecoration.BOTTOM, AbstractPageDecoration.CENTER),
                List.of(title.getText(0, 2), title.getVerticalAlignment(), title.getHorizontalAlignment(),
                    page.getText(1, 3), page.getVerticalAlignment(), page.getHorizontalAlignment()));

            // Reopened, the dialog shows the choices; a margin that is not a number is refused
            // and the margins stay.
            shown = pageSetup(format, layout);
            JDialog again = window("Page Setup");
            onEdt(() -> {
                assertEquals("A4", combo(again, "Letter").getSelectedItem());
                assertTrue(button(again, "Landscape").isSelected());
                assertTrue(button(again, "Shrink to Fit Paper Width").isSelected());
                List<DecimalJTextField> margins = all(again, DecimalJTextField.class);
                // Top and right margins come back as 20.0 and 5.0 in the chosen millimetres.
                assertEquals("20.0 5.0", margins.get(0).getText() + " " + margins.get(3).getText());
                List<JComboBox> decorations = decorationBoxes(again);
                assertEquals("Title Blank Page # of #", decorations.get(0).getSelectedItem() + " "
                    + decorations.get(1).getSelectedItem() + " " + decorations.get(3).getSelectedItem());
                // The left margin text is refused, and the returned format keeps its 15 mm.
                DecimalJTextField left = margins.get(1);
                left.setText("1.2.3");
                assertFalse(left.getInputVerifier().verify(left));
                button(again, "OK").doClick();
            });
            assertEquals(15 * 72 / 25.4, shown.get(10, TimeUnit.SECONDS).getMargin(2), 1e-9);
        }
    }

    @Test(timeout = 60000)
    public void previewDrawsPagesAndTurnsZoomsSetsUpAndPrintsThem() throws Exception {
        StormPageFormat format = new StormPageFormat();
        // An older title text, so the end of the test can see it replaced by the document's title.
        format.addDecoration(new StringPageDecoration("Title", "an older title", AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT));
        format.addDecoration(new PageNumberPageDecoration("Page # of #", AbstractPageDecoration.BOTTOM, AbstractPageDecoration.CENTER));
        PrintPreviewDialog[] preview = new PrintPreviewDialog[1];
        onEdt(() -> preview[0] = new PrintPreviewDialog(frame, viewport, format));
        // showDialog runs queued on the event thread; its result is read once the window is
        // closed.
        FutureTask<StormPageFormat> shown = new FutureTask<StormPageFormat>(preview[0]::showDialog);
        SwingUtilities.invokeLater(shown);
        JDialog dialog = window("Print preview - Two pages");
        WholeNumberJTextField pageField = all(dialog, WholeNumberJTextField.class).get(0);
        JLabel count = all(dialog, JLabel.class).get(0);
        PrintPreviewDialog.PrintComponent page = all(dialog, PrintPreviewDialog.PrintComponent.class).get(0);
        onEdt(() -> {
            // The page field and count label together read 1 of 2.
            assertEquals("1 of 2", pageField.getText() + count.getText());
            // The title in the top margin and the page number in the bottom one, of a page
            // drawn 12 pixels in from the corner of the component.
            BufferedImage image = draw(page);
            // Half-inch margins are 36 points; the title is looked for near the top and the page
            // number 34 px above the bottom of the 792-point Letter page.
            assertTrue(ink(image, 12 + 36, 14, 200, 32));
            assertTrue(ink(image, 12 + 250, 12 + 792 - 34, 100, 32));

            // Each button is paired with the page expected after it: next goes to 2, next again
            // stays on the last page 2, previous to 1, last to 2, first to 1.
            String clicks = "> > < >| |< ";
            String pages = "2 2 1 2 1 ";
            for (String click : clicks.split(" ")) {
                button(dialog, click).doClick();
                assertEquals(click, pages.charAt(0) + "", pageField.getText());
                pages = pages.substring(2);
            }
            // Typing 2 and firing the field's action keeps page 2.
            pageField.setText("2");
            pageField.postActionEvent();
            assertEquals("2", pageField.getText());

            // The page count follows the zoom choice: the test expects one page at 50% and two
            // again with Scale To Fit.
            combo(dialog, "30%").setSelectedItem("50%");
            assertEquals(" of 1", count.getText());
            combo(dialog, "30%").setSelectedItem("Scale To Fit");
            assertEquals(" of 2", count.getText());

            // The component is the page's width in points plus 25 px: 792 in landscape, 612 in
            // portrait.
            button(dialog, "Landscape").doClick();
            assertEquals(792 + 25, page.getWidth());
            button(dialog, "Portrait").doClick();
            assertEquals(612 + 25, page.getWidth());
        });

        // From the last page, Page Setup goes back to the first, whose lines reach its bottom.
        onEdt(button(dialog, ">|")::doClick);
        SwingUtilities.invokeLater(button(dialog, "Page Setup...")::doClick);
        JDialog setup = window("Page Setup");
        onEdt(() -> {
            combo(setup, "Letter").setSelectedItem("A4");
            button(setup, "OK").doClick();
        });
        onEdt(() -> {
            // A4 portrait is 595 points wide, and the first page shows text 600 px below its top
            // margin.
            assertEquals(595 + 25, page.getWidth());
            assertTrue(ink(draw(page), 12 + 36, 12 + 36 + 600, 200, 100));
        });

        // The job goes up to the PrinterJob's dialog: the print dialog, or with no printer
        // installed a message that says so.
        onEdt(button(dialog, "Print")::doClick);
        JDialog job = window(null);
        onEdt(() -> button(job, all(job, JOptionPane.class).isEmpty() ? "Cancel" : "OK").doClick());
        // Closing the window ends showDialog, which returns the format: A4 portrait, with the
        // title decoration now reading the document's title.
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        StormPageFormat result = shown.get(10, TimeUnit.SECONDS);
        assertEquals(595.28, result.getPageWidth(), 0.01);
        assertEquals("Two pages", ((AbstractPageDecoration) result.getDecoration().get(0)).getText(0, 2));
    }

    @Test(timeout = 60000)
    public void previewOfAFramesetShowsTheFramesAsLaidOutOrAFrameAndPrintsEachFrame() throws Exception {
        // Pairs of file name and content: a black left page, a blue right page with text, and a
        // frameset s that shows them side by side.
        String[] pages = {"l", "<title>Left</title><body style='background: #000'>", "r",
            "<title>Right</title><body style='background: #00f'>Right side", "s",
            "<title>Frames</title><frameset cols='50%,50%'><frame src='l.html'><frame src='r.html'></frameset>"};
        for (int i = 0; i < 6; i += 2)
            Files.write(new File(temp.getRoot(), pages[i] + ".html").toPath(), pages[i + 1].getBytes("UTF-8"));
        // A frame's document is laid out once the frame's rendering has finished.
        Set<Object> rendered = ConcurrentHashMap.newKeySet();
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("contentRendering") && "finished".equals(e.getNewValue()))
                rendered.add(e.getSource());
        }, null);
        base.renderContent(new File(temp.getRoot(), "s.html").toURI().toString(), null, "main");
        Vector<Viewport> frames = new Vector<Viewport>();
        // Polls until the root and its two frames are listed and both frames have finished
        // rendering; frames is refilled on each pass.
        while (frames.size() < 3 || !rendered.containsAll(frames.subList(1, 3))) {
            Thread.sleep(50);
            frames.clear();
            viewport.getViewAndAllChildren(frames);
        }
        StormPageFormat format = new StormPageFormat();
        // With this frame print format the preview offers a choice of frame, and the empty title
        // text is filled from the previewed document.
        format.setFramePrintFormat(1);
        format.addDecoration(new StringPageDecoration("Title", "", AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT));
        PrintPreviewDialog[] preview = new PrintPreviewDialog[1];
        onEdt(() -> preview[0] = new PrintPreviewDialog(frame, viewport, format));
        FutureTask<StormPageFormat> shown = new FutureTask<StormPageFormat>(preview[0]::showDialog);
        SwingUtilities.invokeLater(shown);
        JDialog dialog = window("Print preview - Frames");
        PrintPreviewDialog.PrintComponent page = all(dialog, PrintPreviewDialog.PrintComponent.class).get(0);
        onEdt(() -> {
            // The root's page: the black frame on the left of the blue one, as on screen.
            BufferedImage image = draw(page);
            // Masking with 0xffffff drops alpha: pure black in the left frame, pure blue 0x0000ff
            // in the right half.
            assertEquals(0, image.getRGB(12 + 36 + 20, 12 + 36 + 8) & 0xffffff);
            assertEquals(0xff, image.getRGB(12 + 36 + 500, 12 + 36 + 5) & 0xffffff);
            // The frame choice's first item names the root viewport by its id; its three items are
            // the root and the two frames, and index 2 is the right one.
            JComboBox choice = combo(dialog, "Frame " + viewport.getId());
            assertEquals(3, choice.getItemCount());
            choice.setSelectedIndex(2);
            // The right frame's own page: its text, without its background, under its title.
            image = draw(page);
            assertTrue(ink(image, 12 + 36, 14, 200, 32));
            assertTrue(ink(image, 12 + 36, 12 + 36, 100, 40));
            assertEquals(0xffffff, image.getRGB(12 + 36 + 500, 12 + 36 + 5) & 0xffffff);
        });
        // Each of the three viewports goes up to the PrinterJob's dialog on its own.
        onEdt(button(dialog, "Print")::doClick);
        // Print opens one job dialog per viewport in turn, each answered before the next is looked
        // for.
        for (int i = 0; i < 3; i++) {
            JDialog job = window(null);
            onEdt(() -> button(job, all(job, JOptionPane.class).isEmpty() ? "Cancel" : "OK").doClick());
        }
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        StormPageFormat result = shown.get(10, TimeUnit.SECONDS);
        // The format keeps the chosen frame index, and its title decoration reads the right
        // frame's title.
        assertEquals(2, result.getSelectedViewportIndex());
        assertEquals("Right", ((AbstractPageDecoration) result.getDecoration().get(0)).getText(0, 1));
    }

    @Test(timeout = 60000)
    public void previewOfAViewportWithNoDocumentOpensNoWindow() throws Exception {
        onEdt(() -> {
            // A fresh viewport has no document, so showDialog returns on the event thread without
            // waiting on a window, with the default width of 612.
            PrintPreviewDialog preview = new PrintPreviewDialog(frame, new Viewport(base, "none"), new StormPageFormat());
            assertEquals(612, preview.showDialog().getPageWidth(), 0);
            preview.dispose();
        });
    }

    /**
     * Paints c off screen into an RGB image of its size.
     */
    static BufferedImage draw(Component c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        c.paint(g);
        g.dispose();
        return image;
    }

    /** Whether the rectangle of the image holds a dark pixel. */
    static boolean ink(BufferedImage image, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if ((image.getRGB(i, j) & 0xff) < 128)
                    return true;
        return false;
    }

    /**
     * Builds the dialog on the event thread and queues showDialog there; the caller answers the
     * dialog and then reads the task.
     */
    private FutureTask<StormPageFormat> pageSetup(StormPageFormat format, int layout) throws Exception {
        PageSetupDialog[] dialog = new PageSetupDialog[1];
        onEdt(() -> dialog[0] = new PageSetupDialog(frame, viewport, format, layout));
        FutureTask<StormPageFormat> shown = new FutureTask<StormPageFormat>(dialog[0]::showDialog);
        SwingUtilities.invokeLater(shown);
        return shown;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The showing dialog of the title, or with null one that is not the preview, waited for. */
    static JDialog window(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && (title == null
                    ? !((JDialog) w).getTitle().startsWith("Print preview") : ((JDialog) w).getTitle().equals(title)))
                    return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Depth-first with each component before its descendants, so the list keeps the window's
     * component order.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    /**
     * The first button in that order whose text equals text, otherwise an AssertionError.
     */
    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** The combo box whose first item is the text. */
    static JComboBox combo(Container c, String first) {
        for (JComboBox b : all(c, JComboBox.class))
            if (first.equals(b.getItemAt(0)))
                return b;
        throw new AssertionError("no combo box of " + first);
    }

    /** Top left, bottom left, top centre, bottom centre, top right, bottom right. */
    static List<JComboBox> decorationBoxes(Container c) {
        List<JComboBox> boxes = new ArrayList<JComboBox>();
        for (JComboBox b : all(c, JComboBox.class))
            if ("Blank".equals(b.getItemAt(0)))
                boxes.add(b);
        return boxes;
    }
}
