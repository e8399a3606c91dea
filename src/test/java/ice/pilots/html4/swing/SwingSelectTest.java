/*
 * Serves a fixed form page from a local HTTP server, renders it through StormBase with the Swing
 * toolkit into a frame, and checks the Swing select controls built for it. setUp polls until the
 * multiple-select list is showing, then picks out the single choice and the list. Each test reads
 * or changes components on the event thread through onEventThread, while click drives the real
 * mouse with Robot. Every request the server answers is logged in requests, which is how the
 * submit test sees the form data.
 */
package ice.pilots.html4.swing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** The select controls of the Swing toolkit in a page that StormBase shows, from a local server. */
public class SwingSelectTest {

    /**
     * Five controls in document order: select one with Banana preselected, the four-row multiple
     * list many in a 20px font with Green preselected, the disabled select off, an unnamed two-row
     * select, and the Go submit button; the action get makes submission request /get.
     */
    static final String PAGE = "<html><body><form action=get><select name=one>"
        + "<option value=a>Apple<option selected>Banana<option>Cherry</select><p><select name=many multiple size=4"
        + " style='font-size: 20px'><option>Red<option selected>Green<option>Blue<option>Black<option>White</select>"
        + "<p><select name=off disabled><option>X</select><select size=2><option><option>E</select><input type=submit name=go value=Go></form></body></html>";

    HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent list.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    StormBase base;
    JFrame frame;
    FormSelectChoice one;
    FormSelectList many;
    JList list;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the page URL reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with the same page, so the form submission is also answered and
        // logged.
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] data = PAGE.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        base = new StormBase();
        base.setComponentToolkitName("swing");
        frame = new JFrame();
        base.setContainer(frame.getContentPane(), "main");
        frame.setSize(500, 400);
        frame.setVisible(true);
        base.renderContent("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html", null, "main");
        // Polls every 100 ms, failing after about ten seconds, until the list control exists and
        // is showing; both lookups run on the event thread.
        for (int i = 0; many == null || !onEventThread(() -> many.isShowing()); i++) {
            assertTrue("the page did not show", i < 100);
            Thread.sleep(100);
            many = onEventThread(() -> find(frame, FormSelectList.class, 0));
        }
        Thread.sleep(500);
        one = find(frame, FormSelectChoice.class, 0);
        // The JList inside the multiple-select control, found as its MyList child.
        list = find(many, MyList.class, 0);
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
        server.stop(0);
    }

    /**
     * Queues the task on the AWT event thread and blocks for its result; a failed assert inside
     * comes back wrapped in an ExecutionException from get. It must not be called from the event
     * thread itself, which would wait on itself forever.
     */
    static <T> T onEventThread(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<T>(task);
        EventQueue.invokeLater(f);
        return f.get();
    }

    /**
     * Depth-first search; index counts matches among one container's children, and a nested search
     * starts from the count left at that level without lowering the caller's count, so with
     * nesting index is not a position over the whole tree.
     */
    static <T extends Component> T find(Container c, Class<T> type, int index) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && index-- == 0)
                return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type, index) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    ThePilot pilot() {
        return (ThePilot) base.findViewportByName("main").getPilot();
    }

    DSelectElement select(int index) {
        // The DOM select at this position in document order: 0 is one, 1 is many, 2 is off, 3 the
        // unnamed one.
        return (DSelectElement) pilot().getDDocument().getElementsByTagName("select").item(index);
    }

    /**
     * Moves the real pointer to p, given in c's coordinates, and clicks the left button, holding
     * Control around the click when ctrl is set.
     */
    void click(Component c, Point p, boolean ctrl) throws Exception {
        Robot robot = new Robot();
        Point on = onEventThread(() -> c.getLocationOnScreen());
        robot.mouseMove(on.x + p.x, on.y + p.y);
        if (ctrl)
            robot.keyPress(KeyEvent.VK_CONTROL);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        if (ctrl)
            robot.keyRelease(KeyEvent.VK_CONTROL);
        // Waits until the events are handled, then 300 ms more before the caller checks the
        // result.
        robot.waitForIdle();
        Thread.sleep(300);
    }

    @Test
    public void selectsShowAtTheirBoxesWithTheirStyleAndOptions() throws Exception {
        onEventThread(() -> {
            Point p = new Point();
            // The control must sit at the absolute position of its layout box.
            one.getBox().findAbsolutePosition(p);
            assertEquals(p, one.getLocation());
            BufferedImage page = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
            BufferedImage alone = new BufferedImage(one.getWidth(), one.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Paints the whole parent and the control alone, then compares one pixel 8 px in from
            // the control's top right corner, which matches only if the parent paints the control
            // where it is placed.
            one.getParent().paint(page.getGraphics());
            one.paint(alone.getGraphics());
            assertEquals(alone.getRGB(one.getWidth() - 8, 8), page.getRGB(p.x + one.getWidth() - 8, p.y + 8));
            assertEquals("Banana", one.getSelectedItem());
            // The list takes the 20px font of its style while the unstyled choice keeps a smaller
            // one, and the list shows its size of four rows.
            assertEquals(20, list.getFont().getSize());
            assertTrue(one.getFont().getSize() < 20);
            assertEquals(4, list.getVisibleRowCount());
            // The second choice is the disabled select; the second list is the size 2 select,
            // which must be more than 20 px high.
            assertFalse(find(frame, FormSelectChoice.class, 1).isEnabled());
            assertTrue(find(frame, FormSelectList.class, 1).getHeight() > 20);
            // Adds a fourth option, Date, through the DOM; the control is read only after the
            // pause below.
            Element option = select(0).getOwnerDocument().createElement("option");
            option.appendChild(select(0).getOwnerDocument().createTextNode("Date"));
            select(0).appendChild(option);
            return null;
        });
        Thread.sleep(300);
        assertEquals("Date", onEventThread(() -> one.getItemAt(3)));
        // Exactly one ChoiceModel must still be registered as an action listener of the choice
        // after its options changed.
        assertEquals(1, onEventThread(() -> Arrays.stream(one.getActionListeners()).filter(l -> l instanceof ChoiceModel).count()).intValue());
    }

    @Test
    public void controlsMadeAndPaintedOffScreenDrawFewerOrNoOptions() throws Exception {
        onEventThread(() -> {
            // An empty select, never inserted in the document, gives controls with no options.
            DElement empty = (DElement) select(0).getOwnerDocument().createElement("select");
            DocView view = (DocView) pilot().getDocPane();
            BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
            // Each control is built and painted into an image without being added to a window; the
            // test passes if none throws.
            for (Component c : new Component[] {new FormSelectList(view, select(3), 5),
                    new FormSelectChoice(view, empty), new FormSelectChoicePre14(view, empty)}) {
                c.setSize(90, 60);
                c.paint(image.getGraphics());
            }
            return null;
        });
    }

    @Test
    public void mouseChoicesReachTheDomAndTheFormData() throws Exception {
        // Opens the drop-down of the choice, then clicks its third row, Cherry, in the popup list
        // taken from the combo UI's first accessible child.
        click(one, new Point(5, 5), false);
        JList popup = onEventThread(() -> ((ComboPopup) one.getUI().getAccessibleChild(one, 0)).getList());
        click(popup, onEventThread(() -> popup.indexToLocation(2)), false);
        assertEquals(2, select(0).getSelectedIndex());
        // A plain click on Red clears Green, then a Control click adds Blue, leaving rows 0 and 2
        // selected in the DOM.
        click(list, onEventThread(() -> list.indexToLocation(0)), false);
        click(list, onEventThread(() -> list.indexToLocation(2)), true);
        assertTrue(select(1).getDOption(0).getSelected() && select(1).getDOption(2).getSelected());
        assertFalse(select(1).getDOption(1).getSelected());
        Button go = find(frame, Button.class, 0);
        EventQueue.invokeAndWait(() -> go.dispatchEvent(new ActionEvent(go, ActionEvent.ACTION_PERFORMED, "")));
        Thread.sleep(1000);
        // Expected query: one=Cherry from the popup click, many twice for Red and Blue, and go=Go;
        // the disabled and unnamed selects add nothing.
        assertTrue(requests.toString(), requests.contains("/get?one=Cherry&many=Red&many=Blue&go=Go"));
    }

    @Test
    public void modelsSyncTheIndexUnlessItemChangesAreIgnored() throws Exception {
        onEventThread(() -> {
            DSelectElement select = select(0);
            // A list model over the first select writes the chosen index into the DOM at once, but
            // not while ignoreItemChange is set.
            OptionListModel model = new OptionListModel(select);
            model.setSelectedItem(model.getElementAt(0));
            assertEquals(0, select.getSelectedIndex());
            model.ignoreItemChange = true;
            model.setSelectedItem(model.getElementAt(2));
            assertEquals(0, select.getSelectedIndex());

            // The choice model writes the DOM neither on setSelectedItem nor on an action event,
            // only on sync, and a choice made while ignoreItemChange is set is not written by the
            // next sync.
            ChoiceModel choice = new ChoiceModel(select);
            choice.setSelectedItem(choice.getElementAt(1));
            assertEquals(0, select.getSelectedIndex());
            choice.actionPerformed(new ActionEvent(one, ActionEvent.ACTION_PERFORMED, ""));
            assertEquals(0, select.getSelectedIndex());
            choice.sync();
            assertEquals(1, select.getSelectedIndex());
            choice.ignoreItemChange = true;
            choice.setSelectedItem(choice.getElementAt(2));
            choice.sync();
            assertEquals(1, select.getSelectedIndex());

            FormSelectChoicePre14 old;
            // Built while holding the tree lock; the control starts at the DOM's index 1 and
            // writes its own change back.
            synchronized (one.getTreeLock()) {  // as the layout makes its controls, in the pane's validation
                old = new FormSelectChoicePre14((DocView) pilot().getDocPane(), select);
            }
            assertEquals(1, old.getSelectedIndex());
            old.setSelectedIndex(2);
            assertEquals(2, select.getSelectedIndex());
            // onOptionSelectionChange pulls the DOM's current choice into each control: the choice
            // follows to index 2, and the user-selected Black joins Green in the list.
            one.onOptionSelectionChange();
            assertEquals(2, one.getSelectedIndex());
            select(1).setSelectedIndexByUser(3);
            many.onOptionSelectionChange();
            assertArrayEquals(new int[] {1, 3}, list.getSelectedIndices());
            return null;
        });
    }
}
