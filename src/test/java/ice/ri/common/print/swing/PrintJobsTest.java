package ice.ri.common.print.swing;

import static org.junit.Assert.*;

import ice.ri.common.dialog.swing.DecimalJTextField;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.print.AbstractPageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page setup and print preview jobs, through the dialogs on a viewport of StormBase. */
public class PrintJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final StormBase base = new StormBase();
    private final Semaphore loaded = new Semaphore(0);
    private JFrame frame;
    private Viewport viewport;

    @Before
    public void setUp() throws Exception {
        base.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue()))
                loaded.release();
        }, null);
        onEdt(() -> {
            frame = new JFrame("owner");
            frame.setSize(700, 600);
            frame.setVisible(true);
        });
        base.setContainer(frame, "main");
        File f = temp.newFile("a.txt");
        Files.write(f.toPath(), "Some text".getBytes("UTF-8"));
        base.renderContent(f.toURI().toString(), null, "main");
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
        for (int layout = PageSetupDialog.TABBED_LAYOUT; layout <= PageSetupDialog.TREE_LAYOUT; layout++) {
            FutureTask<StormPageFormat> shown = open(new StormPageFormat(), layout);
            JDialog dialog = window("Page Setup");
            Container advanced = dialog;
            if (layout == PageSetupDialog.BUTTON_LAYOUT) {
                SwingUtilities.invokeLater(button(dialog, "Advanced")::doClick);
                advanced = window("Advanced");
            }
            Container adv = advanced;
            onEdt(() -> combo(adv, "Points").setSelectedItem("Millimeters"));
            if (adv != dialog)
                onEdt(button(adv, "OK")::doClick);
            onEdt(() -> {
                combo(dialog, "Letter").setSelectedItem("A4");
                button(dialog, "Landscape").doClick();
                button(dialog, "Shrink to Fit Paper Width").doClick();
                List<DecimalJTextField> margins = all(dialog, DecimalJTextField.class);
                String[] mm = {"20", "15", "25", "10"}; // top, left, bottom, right
                for (int i = 0; i < 4; i++)
                    margins.get(i).setText(mm[i]);
                List<JComboBox> decorations = decorationBoxes(dialog);
                decorations.get(0).setSelectedItem("Title"); // top left
                decorations.get(3).setSelectedItem("Page # of #"); // bottom centre
                button(dialog, "OK").doClick();
            });
            StormPageFormat format = shown.get(10, TimeUnit.SECONDS);

            assertEquals(0, format.getOrientation());
            assertEquals(841.89, format.getPageWidth(), 0.01);
            assertEquals(595.28, format.getPageHeight(), 0.01);
            assertEquals(20 * 72 / 25.4, format.getMargin(1), 1e-9);
            assertEquals(15 * 72 / 25.4, format.getMargin(2), 1e-9);
            assertEquals(25 * 72 / 25.4, format.getMargin(3), 1e-9);
            assertEquals(10 * 72 / 25.4, format.getMargin(4), 1e-9);
            assertTrue(format.isScaleToFitEnabled());
            assertEquals(1, format.getPageSetupDialogUnit());
            assertEquals(2, format.getDecoration().size());
            AbstractPageDecoration title = (AbstractPageDecoration) format.getDecoration().get(0);
            AbstractPageDecoration page = (AbstractPageDecoration) format.getDecoration().get(1);
            assertEquals("Text Pilot", title.getText(0, 2));
            assertEquals(AbstractPageDecoration.TOP, title.getVerticalAlignment());
            assertEquals(AbstractPageDecoration.LEFT, title.getHorizontalAlignment());
            assertEquals("Page 2 of 3", page.getText(1, 3));
            assertEquals(AbstractPageDecoration.BOTTOM, page.getVerticalAlignment());
            assertEquals(AbstractPageDecoration.CENTER, page.getHorizontalAlignment());

            // Reopened, the dialog shows the choices; a margin that is not a number is refused
            // and the margins stay.
            shown = open(format, layout);
            JDialog again = window("Page Setup");
            onEdt(() -> {
                assertEquals("A4", combo(again, "Letter").getSelectedItem());
                assertTrue(button(again, "Landscape").isSelected());
                assertTrue(button(again, "Shrink to Fit Paper Width").isSelected());
                List<DecimalJTextField> margins = all(again, DecimalJTextField.class);
                assertEquals("20.0", margins.get(0).getText());
                assertEquals("10.0", margins.get(3).getText());
                List<JComboBox> decorations = decorationBoxes(again);
                assertEquals("Title", decorations.get(0).getSelectedItem());
                assertEquals("Page # of #", decorations.get(3).getSelectedItem());
                assertEquals("Blank", decorations.get(1).getSelectedItem());
                DecimalJTextField left = margins.get(1);
                left.setText("1.2.3");
                assertFalse(left.getInputVerifier().verify(left));
                button(again, "OK").doClick();
            });
            StormPageFormat kept = shown.get(10, TimeUnit.SECONDS);
            assertEquals(15 * 72 / 25.4, kept.getMargin(2), 1e-9);
            assertEquals(20 * 72 / 25.4, kept.getMargin(1), 1e-9);
            assertEquals(2, kept.getDecoration().size());
        }
    }

    private FutureTask<StormPageFormat> open(StormPageFormat format, int layout) throws Exception {
        PageSetupDialog[] dialog = new PageSetupDialog[1];
        onEdt(() -> dialog[0] = new PageSetupDialog(frame, viewport, format, layout));
        FutureTask<StormPageFormat> shown = new FutureTask<StormPageFormat>(dialog[0]::showDialog);
        SwingUtilities.invokeLater(shown);
        return shown;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The showing window of the title, waited for. */
    static JDialog window(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().equals(title))
                    return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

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

    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** The combo box whose first item is the text. */
    static JComboBox combo(Container c, String first) {
        for (JComboBox b : all(c, JComboBox.class))
            if (b.getItemCount() > 0 && first.equals(b.getItemAt(0)))
                return b;
        throw new AssertionError("no combo box of " + first);
    }

    /** Top left, bottom left, top centre, bottom centre, top right, bottom right. */
    static List<JComboBox> decorationBoxes(Container c) {
        List<JComboBox> boxes = new ArrayList<JComboBox>();
        for (JComboBox b : all(c, JComboBox.class))
            if (b.getItemCount() > 0 && "Blank".equals(b.getItemAt(0)))
                boxes.add(b);
        return boxes;
    }
}
