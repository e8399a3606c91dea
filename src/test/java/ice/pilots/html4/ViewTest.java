/*
 * Runs the HTML pilot in a shown AWT frame against an HttpServer on a free loopback port. The
 * server logs each request's method, URI, body, and the Referer of next.html requests. It answers
 * with PAGE, a refresh page, a blank PNG, or a "Next page" document for any other path. Tests load
 * pages through StormBase and wait with shows until the layout is valid and the body holds given
 * text. They then drive the panel with synthetic mouse, key, action and item events on the event
 * thread. Results are checked through logged requests (read with awaitRequest), the selection, the
 * scroll offset and focus. The requests list is shared between the server thread and the test
 * thread and is guarded by its own monitor.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pages of the HTML pilot in an AWT window, through StormBase as the README example starts it,
 * against a local server.
 */
public class ViewTest {

    /**
     * Repeated to make the page taller than the frame, so it scrolls and a search has to scroll to
     * reach later matches.
     */
    static final String FILLER = "<p>Filler text of the page, a line or two long to make it scroll.</p>";
    /**
     * The first form sends GET to /get and the second POST to /post. Inputs are q 0, c 1, go 2, p
     * 3, radio a 4, radio b 5 and img 6; as Checkboxes, c is 0 and the radios are 1 and 2.
     */
    static final String PAGE = "<html><head><title>Page</title>"
        + "<style>.f{float:left;width:80px;height:40px;background:#cdf}</style></head><body>"
        + "<h1>Heading</h1><div class=f>float</div><p>First paragraph with a <a href=next.html>link here</a>"
        + " and words.</p><ul><li>one<li>two</ul><img src=img.png width=20 height=20>"
        + "<form action=get><input name=q><input type=checkbox name=c checked><input type=submit name=go value=Go></form>"
        + "<form action=post method=post><input name=p value='x y'><input type=radio name=r value=a checked>"
        + "<input type=radio name=r value=b><input type=image name=img src=img.png></form>"
        + FILLER.repeat(20) + "<p>A Needle here.</p>" + FILLER.repeat(10) + "<p>A needle there, and needles.</p>"
        + FILLER.repeat(10) + "<p>Finis</p></body></html>";

    HttpServer server;
    final List<String> requests = new ArrayList<String>();
    StormBase base;
    Frame frame;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                String body = new String(in.readAllBytes(), "UTF-8");
                String path = ex.getRequestURI().getPath();
                // notifyAll wakes awaitRequest, which waits on the same monitor.
                synchronized (requests) {
                    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body)
                        + (path.equals("/next.html") ? " from " + ex.getRequestHeaders().getFirst("Referer") : ""));
                    requests.notifyAll();
                }
                byte[] data;
                if (path.equals("/img.png")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // A blank 20 x 20 image, matching the width and height in PAGE.
                    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
                    data = png.toByteArray();
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                } else {
                    // Any other path, including /get, /post and /next.html, gets the "Next page"
                    // document.
                    String page = path.equals("/page.html") ? PAGE
                        : path.equals("/refresh.html") ? "<html><head><meta http-equiv=refresh content='1; url=next.html'></head><body>Wait</body></html>"
                        : "<html><body><p>Next page</p></body></html>";
                    data = page.getBytes("UTF-8");
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                }
                // The length is known in advance, so the body is sent with a fixed length.
                ex.sendResponseHeaders(200, data.length);
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        base = new StormBase();
        base.setComponentToolkitName("awt");
        frame = new Frame();
        base.setContainer(frame, "main");
        frame.setSize(500, 400);
        frame.setVisible(true);
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Waits until a request starting with the text came, and returns it. */
    String awaitRequest(String start) throws InterruptedException {
        // wait(100) releases the monitor so the server thread can add entries. Any earlier request
        // counts as well, and the first match in arrival order is returned.
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (System.currentTimeMillis() < end) {
                for (String r : requests)
                    if (r.startsWith(start))
                        return r;
                requests.wait(100);
            }
        }
        fail("no request " + start + " in " + requests);
        // Not reached, since fail throws.
        return null;
    }

    /**
     * Looked up afresh each time, because the viewport's pilot changes on navigation.
     */
    ThePilot pilot() {
        return (ThePilot) base.findViewportByName("main").getPilot();
    }

    void load(String path, String text) throws Exception {
        base.renderContent(url(path), null, "main");
        shows(text);
    }

    /** Waits until the page with the text in it is laid out. */
    void shows(String text) throws Exception {
        // Checks run on the event thread, where layout and DOM are changed. Readiness needs a
        // valid layout, a height above zero and a body holding the text, followed by 300 ms more.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // One-element array to carry the result out of the Runnable.
            final boolean[] ready = new boolean[1];
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    ThePilot p = pilot();
                    ready[0] = p != null && p.getCSSLayout().isLayoutValid() && p.getCSSLayout().getHeight() > 0
                        && p.getDDocument().getDBody() != null && p.getDDocument().getDBody().getTextContent().contains(text);
                }
            });
            if (ready[0]) {
                Thread.sleep(300);
                return;
            }
        }
        fail(text + " did not show");
    }

    Container panel() {
        // The first component of the frame's first child; index 1 of that same child is the
        // vertical scrollbar.
        return (Container) ((Container) frame.getComponent(0)).getComponent(0);
    }

    <T extends Component> T control(Class<T> type, int index) {
        for (Component c : panel().getComponents())
            if (type.isInstance(c) && index-- == 0)
                return type.cast(c);
        throw new AssertionError("no " + type);
    }

    /** The point of the pane 3 pixels into the element's first text, or the element, halfway down. */
    Point at(String tag, int index) {
        // The first child is used when there is one, so the point lands on text. Box coordinates
        // minus the scroll give panel coordinates; for example, a box at y 100 with height 20,
        // scrolled 40, gives y 100 + 10 − 40 = 70.
        DNode node = (DNode) pilot().getDDocument().getElementsByTagName(tag).item(index);
        Rectangle r = new Rectangle();
        pilot().getCSSLayout().findCSSBox(node.getFirstDChild() != null ? node.getFirstDChild() : node).findBoundingBox(r);
        return new Point(r.x + 3 - pilot().getDocPane().getScrollX(), r.y + r.height / 2 - pilot().getDocPane().getScrollY());
    }

    void mouse(final int id, final Point p, final int clicks) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Moves carry no button mask; every other event holds button 1 down. The event is
                // dispatched synchronously on the event thread.
                panel().dispatchEvent(new MouseEvent(panel(), id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
            }
        });
    }

    void click(Point p) throws Exception {
        // The move comes first so the hover state is set before press and release; no
        // MOUSE_CLICKED is sent.
        mouse(MouseEvent.MOUSE_MOVED, p, 0);
        mouse(MouseEvent.MOUSE_PRESSED, p, 1);
        mouse(MouseEvent.MOUSE_RELEASED, p, 1);
    }

    void onEventThread(Runnable task) throws Exception {
        EventQueue.invokeAndWait(task);
    }

    @Test
    public void pageShowsScrollsAndZooms() throws Exception {
        load("page.html", "Heading");
        // Waits for the image request before measuring the height.
        awaitRequest("GET /img.png");
        final int height = pilot().getCSSLayout().getHeight();
        assertTrue(height > panel().getHeight());
        Scrollbar vbar = (Scrollbar) ((Container) frame.getComponent(0)).getComponent(1);
        assertTrue(vbar.isVisible());
        onEventThread(() -> {
            // setValue fires no AdjustmentEvent, so one is dispatched explicitly to reach the
            // pane.
            vbar.setValue(300);
            vbar.dispatchEvent(new AdjustmentEvent(vbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 300));
        });
        assertEquals(300, pilot().getDocPane().getScrollY());
        base.findViewportByName("main").setZoom(512);
        Thread.sleep(1000);
        // The layout must grow past 1.5 times the earlier height.
        onEventThread(() -> assertTrue(pilot().getCSSLayout().getHeight() > height * 3 / 2));
    }

    @Test
    public void linkClickLoadsItsTargetAndBackReturns() throws Exception {
        load("page.html", "Heading");
        Point link = at("a", 0);
        mouse(MouseEvent.MOUSE_MOVED, link, 0);
        assertEquals(Cursor.HAND_CURSOR, panel().getCursor().getType());
        click(link);
        // The Referer is the page the link was on.
        assertEquals("GET /next.html from " + url("page.html"), awaitRequest("GET /next.html"));
        shows("Next page");
        base.goBack("main");
        shows("Heading");
    }

    @Test
    public void formsSubmitTypedFieldsByGetAndPostFromAButtonAndAnImage() throws Exception {
        load("page.html", "Heading");
        onEventThread(() -> control(TextField.class, 0).setText("typed text"));
        Thread.sleep(300);
        // The first Button is the Go submit of the GET form.
        onEventThread(() -> control(Button.class, 0).dispatchEvent(new ActionEvent(control(Button.class, 0), ActionEvent.ACTION_PERFORMED, "")));
        assertEquals("GET /get?q=typed+text&c=on&go=Go", awaitRequest("GET /get"));
        shows("Next page");
        base.goBack("main");
        shows("Heading");
        // Choosing the second radio shows the first unchecked.
        onEventThread(() -> {
            // The third Checkbox is radio b; setState fires no ItemEvent, so one is dispatched.
            Checkbox b = control(Checkbox.class, 2);
            b.setState(true);
            b.dispatchEvent(new ItemEvent(b, ItemEvent.ITEM_STATE_CHANGED, b, ItemEvent.SELECTED));
        });
        onEventThread(() -> assertFalse(control(Checkbox.class, 1).getState()));
        click(at("input", 6));
        // The image input has no child, so at aims 3 px into its box and halfway down its 20-pixel
        // height, giving img.x=3 and img.y=10.
        assertEquals("POST /post p=x+y&r=b&img.x=3&img.y=10", awaitRequest("POST /post"));
    }

    @Test
    public void metaRefreshMovesOnAfterItsDelay() throws Exception {
        // Taken before loading, so the next.html request cannot come earlier than the 1-second
        // delay.
        long start = System.currentTimeMillis();
        load("refresh.html", "Wait");
        awaitRequest("GET /next.html");
        assertTrue(System.currentTimeMillis() - start >= 1000);
        shows("Next page");
    }

    @Test
    public void dragAndDoubleClickSelectAndSearchFinds() throws Exception {
        load("page.html", "Heading");
        Point p = at("p", 0);
        mouse(MouseEvent.MOUSE_PRESSED, p, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, p, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(p.x + 80, p.y), 1);
        mouse(MouseEvent.MOUSE_RELEASED, new Point(p.x + 80, p.y), 1);
        // A drag 80 pixels right from 3 px into the first paragraph selects text beginning "First
        // pa".
        assertTrue(pilot().getSelectedText(), pilot().getSelectedText().startsWith("First pa"));
        Point words = at("h1", 0);
        // A double click selects the word under the pointer.
        mouse(MouseEvent.MOUSE_CLICKED, words, 2);
        assertEquals("Heading", pilot().getSelectedText().trim());
        Html4DocumentAccess access = new Html4DocumentAccess(pilot());
        assertEquals("Heading", access.getText(2, 0).trim());
        assertTrue(access.getCount(2) > access.getCount(3));
        access.positionToIndex(2, 3);
        assertEquals(3, access.getCaretPosition(2));

        Search search = pilot().getSearch();
        search.setSearchText("needle");
        // The default search ignores case, so the capitalised match in the earlier paragraph comes
        // first, and reaching it scrolls the pane.
        onEventThread(() -> assertTrue(search.findNext()));
        assertEquals("Needle", pilot().getSelectedText());
        assertTrue(pilot().getDocPane().getScrollY() > 0);
        onEventThread(() -> assertTrue(search.findNext()));
        assertEquals("needle", pilot().getSelectedText());
        onEventThread(() -> assertTrue(search.findPrevious()));
        search.setMatchCase(true);
        search.setSearchPosToStart();
        // With case matching and restarting from the top, the first lowercase "needle" is found.
        onEventThread(() -> assertTrue(search.findNext()));
        assertEquals("needle", pilot().getSelectedText());
        search.setWholeWordSearch(true);
        search.setSearchText("needles");
        // Whole-word matching finds "needles" but not the fragment "needl".
        onEventThread(() -> assertTrue(search.findNext()));
        search.setSearchText("needl");
        onEventThread(() -> assertFalse(search.findNext()));
        search.setWholeWordSearch(false);
        search.setSearchText("Finis");
        onEventThread(() -> assertTrue(search.findNext()));
        assertEquals("Finis", pilot().getSelectedText());
        search.setSearchText("");
        onEventThread(() -> assertTrue(search.findNext()));
        search.setWholeWordSearch(true);
        search.setSearchText("Heading");
        onEventThread(() -> assertTrue(search.findNext()));
        // Whole word "Heading" matches once, so the second findNext fails.
        onEventThread(() -> assertFalse(search.findNext()));
        // The page shrinks to its last paragraph after a match there.
        search.setSearchText("Finis");
        onEventThread(() -> assertTrue(search.findNext()));
        DNode body = pilot().getDDocument().getDBody();
        // Removes every body child but the last, on the event thread, so only the "Finis"
        // paragraph is left.
        onEventThread(() -> { while (body.getFirstChild() != body.getLastChild()) body.removeChild(body.getFirstChild()); });
        // Waits up to ten seconds for the layout to shrink.
        for (int i = 0; i < 100 && pilot().getCSSLayout().getCount(1) > 5; i++) Thread.sleep(100);
        search.setWholeWordSearch(false);
        onEventThread(() -> assertTrue(search.findPrevious()));
        assertEquals("Finis", pilot().getSelectedText());
        search.setWholeWordSearch(true);
        onEventThread(() -> assertFalse(search.findNext()));
    }

    @Test
    public void snapshotKeepsTheTypedFieldAndTheScrollPositionAcrossBack() throws Exception {
        load("page.html", "Heading");
        // Typed text and a scroll of 40 are set before leaving; both must be restored by going
        // back.
        onEventThread(() -> control(TextField.class, 0).setText("kept"));
        onEventThread(() -> pilot().getDocPane().setScrollPosition(0, 40));
        Thread.sleep(300);
        click(at("a", 0));
        shows("Next page");
        base.goBack("main");
        shows("Heading");
        onEventThread(() -> {
            assertEquals("kept", control(TextField.class, 0).getText());
            assertEquals(40, pilot().getDocPane().getScrollY());
        });
    }

    @Test
    public void tabMovesTheFocusFromTheLinkToTheFields() throws Exception {
        load("page.html", "Heading");
        // The panel has the keys first, so the first Tab lands on the link rather than on a
        // control.
        onEventThread(() -> panel().requestFocus());
        Thread.sleep(300);
        onEventThread(() -> panel().dispatchEvent(new KeyEvent(panel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t')));
        onEventThread(() -> assertEquals("A", pilot().getView().getFocusManager().getFocusedElement().getNodeName()));
        onEventThread(() -> panel().dispatchEvent(new KeyEvent(panel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t')));
        Thread.sleep(300);
        // The second Tab moves the real AWT focus into the text field.
        assertTrue(control(TextField.class, 0).hasFocus());
        // Shift-Tab back to the link gives the keys to the panel, where Enter follows it.
        onEventThread(() -> control(TextField.class, 0).dispatchEvent(new KeyEvent(control(TextField.class, 0),
            KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t')));
        Thread.sleep(300);
        assertTrue(panel().hasFocus());
        assertTrue(pilot().getView().getFocusManager().isFrameFocused());
        // Enter on the focused link follows it to next.html.
        onEventThread(() -> panel().dispatchEvent(new KeyEvent(panel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        awaitRequest("GET /next.html");
    }

    @Test
    public void tabGoesOnFromAFieldThatTookTheFocusItself() throws Exception {
        load("page.html", "Heading");
        // The field takes the focus directly, not through Tab, and Tab still moves on to the next
        // control, the checkbox.
        onEventThread(() -> control(TextField.class, 0).requestFocus());
        Thread.sleep(300);
        onEventThread(() -> control(TextField.class, 0).dispatchEvent(new KeyEvent(control(TextField.class, 0),
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t')));
        Thread.sleep(300);
        assertTrue(control(Checkbox.class, 0).hasFocus());
    }
}
