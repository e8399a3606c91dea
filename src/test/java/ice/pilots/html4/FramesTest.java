/*
 * Drives framesets and an iframe end to end in a real AWT Frame. Each test writes pages into a
 * temporary folder, renders one into the "main" viewport, then polls until named child viewports
 * show the expected text. setUp creates the three pages every test uses and stores, in w and h,
 * the content size inside the window's insets; the expected rectangles are built from these.
 * Geometry is read on the event thread and shifted by the insets, so expected boxes start at 0,0.
 * The last test repeats a load in a class loader of its own, so that a system property is read
 * fresh.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Frameset and iframe pages in an AWT window, through StormBase as the README example starts it. */
public class FramesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StormBase base = new StormBase();
    Frame frame = new Frame();
    int w, h;

    @Before
    public void setUp() throws Exception {
        // Page a links to c with target right, which the link test uses to load into another
        // frame.
        page("a", "<a href=c.html target=right>to c</a> page a");
        page("b", "page b");
        page("c", "page c");
        base.setComponentToolkitName("awt");
        base.setContainer(frame, "main");
        frame.setSize(600, 400);
        frame.setVisible(true);
        Insets in = frame.getInsets();
        // Read after the window is shown; w and h are the area inside its borders, which the
        // frameset fills.
        w = 600 - in.left - in.right;
        h = 400 - in.top - in.bottom;
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
    }

    /**
     * Wraps the markup in html tags, saves it as name.html in the temporary folder and returns its
     * file URL, so relative src and href values resolve among the other pages.
     */
    String write(String name, String html) throws Exception {
        File f = new File(temp.getRoot(), name + ".html");
        Files.write(f.toPath(), ("<html>" + html + "</html>").getBytes("UTF-8"));
        return f.toURI().toString();
    }

    String page(String name, String body) throws Exception {
        return write(name, "<body>" + body + "</body>");
    }

    void frames(String frameset) throws Exception {
        base.renderContent(write("frames", frameset), null, "main");
    }

    /**
     * Polls the condition every 50 ms; once 10 seconds pass without it holding, the assertion
     * fails with the given message.
     */
    static void await(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(50))
            assertTrue(what, System.currentTimeMillis() < end);
    }

    /** Waits until the viewport named shows a page with the text, and returns it. */
    Viewport show(String name, String text) throws Exception {
        // The viewport counts as ready only when it has a ThePilot document whose text contains
        // the words, and a component to measure. Another pilot or a missing viewport keeps the
        // wait going.
        await(name + " shows " + text, () -> {
            Viewport vp = base.findViewportByName(name);
            Element root = vp == null || !(vp.getPilot() instanceof ThePilot) ? null
                : ((ThePilot) vp.getPilot()).getDDocument().getDocumentElement();
            return root != null && vp.getComponent() != null && root.getTextContent().contains(text);
        });
        return base.findViewportByName(name);
    }

    /** The bounds inside the frame's insets. */
    Rectangle bounds(Object o) throws Exception {
        // Accepts either a viewport or a bare component.
        Component c = o instanceof Viewport ? ((Viewport) o).getComponent() : (Component) o;
        Rectangle[] r = new Rectangle[1];
        // Bounds are read on the event thread; the one-element array carries the result out of the
        // lambda.
        EventQueue.invokeAndWait(() -> r[0] = c.getBounds());
        // Shifting by the insets makes the result relative to the content area that w and h
        // describe.
        r[0].translate(-frame.getInsets().left, -frame.getInsets().top);
        return r[0];
    }

    @Test(timeout = 30000)
    public void rowsPutTheFirstPageAboveTheSecondAndBackBringsThemBack() throws Exception {
        frames("<frameset rows='30%,*'><frame src=a.html name=a><frame src=b.html name=b></frameset>");
        Viewport b = show("b", "page b");
        // A 4-pixel gap between rows is assumed, and a takes 30% of what is left. For example,
        // with h = 370, a gets 366 * 30 / 100 = 109, and b starts at 113 with the remaining 257.
        int top = (h - 4) * 30 / 100;
        assertEquals(new Rectangle(0, 0, w, top), bounds(show("a", "page a")));
        assertEquals(new Rectangle(0, top + 4, w, h - 4 - top), bounds(b));
        // Replacing the frameset with a plain page gives main back its full area. Going back must
        // rebuild both frames at their former sizes.
        base.renderContent(page("plain", "plain page"), null, "main");
        assertEquals(new Rectangle(0, 0, w, h), bounds(show("main", "plain page")));
        base.goBack("main");
        assertEquals(new Rectangle(0, 0, w, top), bounds(show("a", "page a")));
    }

    @Test(timeout = 30000)
    public void nestedFramesetsWithBordersAndAFrameWithNoSource() throws Exception {
        // border=8 leaves an 8-pixel gap below the 100-pixel row, so the inner frameset starts at
        // 108. Its frameborder=0 puts the right frame straight after the 200-pixel column.
        frames("<frameset rows='100,*' border=8><frame name=empty><frameset cols='200,*' frameborder=0>"
            + "<frame src=a.html name=left><frame src=b.html name=right></frameset></frameset>");
        assertEquals(new Rectangle(200, 108, w - 200, h - 108), bounds(show("right", "page b")));
        assertEquals(new Rectangle(0, 108, 200, h - 108), bounds(show("left", "page a")));
        // A frame with no src still gets a viewport and an area, but no location.
        assertEquals(new Rectangle(0, 0, w, 100), bounds(base.findViewportByName("empty")));
        assertNull(base.findViewportByName("empty").getLocation());
    }

    @Test(timeout = 30000)
    public void aLinkLoadsIntoItsTargetFrameAndHistoryWorksInTheFrame() throws Exception {
        frames("<frameset cols='200,*'><frame src=a.html name=left><frame src=b.html name=right></frameset>");
        show("right", "page b");
        DDocument doc = ((ThePilot) show("left", "page a").getPilot()).getDDocument();
        // Event 23 is dispatched on the link. The test expects it to load c into the frame named
        // right, which starts 4 pixels past the 200-pixel column.
        doc.dispatch(doc.createDOMEvent(23), (DNode) doc.getElementsByTagName("a").item(0));
        assertEquals(new Rectangle(204, 0, w - 204, h), bounds(show("right", "page c")));
        // Back and forward act on the right frame's own history and leave left on page a.
        base.goBack("right");
        show("right", "page b");
        base.goForward("right");
        show("right", "page c");
        show("left", "page a");
    }

    /**
     * Finds each visible component that is not a Container and whose x inside the insets equals
     * the given x; the test below passes the x of a divider. On it, presses at 100 and then drags
     * to 100 + dx.
     */
    void drag(int x, int dx) throws Exception {
        for (Component c : frame.getComponents())
            if (c.isVisible() && !(c instanceof Container) && bounds(c).x == x)
                EventQueue.invokeAndWait(() -> {
                    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED})
                        c.dispatchEvent(new MouseEvent(c, id, 0, MouseEvent.BUTTON1_DOWN_MASK, 1, 1,
                            id == MouseEvent.MOUSE_DRAGGED ? 100 + dx : 100, 100, 1, false, MouseEvent.BUTTON1));
                });
    }

    @Test(timeout = 30000)
    public void draggingADividerResizesTheFramesUnlessNoresize() throws Exception {
        // Columns are 200, a 4-pixel gap, 100, another gap and the rest, so the dividers sit at x
        // 200 and 304.
        frames("<frameset cols='200,100,*'><frame src=a.html name=left><frame src=b.html name=mid noresize>"
            + "<frame src=c.html name=right></frameset>");
        Viewport mid = show("mid", "page b");
        show("right", "page c");
        // Dragging the divider after the noresize frame leaves mid unchanged.
        drag(304, 30);
        assertEquals(new Rectangle(204, 0, 100, h), bounds(mid));
        // Dragging the first divider 50 pixels right widens left to 250. Mid keeps its right edge
        // at 304 and shrinks to 50.
        drag(200, 50);
        assertEquals(new Rectangle(0, 0, 250, h), bounds(show("left", "page a")));
        assertEquals(new Rectangle(254, 0, 50, h), bounds(mid));
    }

    @Test(timeout = 30000)
    public void anIframeShowsItsPageInsideTheDocument() throws Exception {
        base.renderContent(page("iframe", "<div style='height:50px'></div><iframe src=b.html name=inner"
            + " width=200 height=100></iframe><style>body{margin:0}</style>"), null, "main");
        // The iframe viewport's component sits in a view, and the view's parent is the box placed
        // in the page.
        Container view = show("inner", "page b").getComponent().getParent();
        // With body margin 0, the iframe box lies below the 50-pixel div at its given width and
        // height. Layout can lag behind the text appearing, hence the wait.
        await("the iframe at its box", () -> bounds(view.getParent()).equals(new Rectangle(0, 50, 200, 100)));
        assertEquals(new Rectangle(0, 0, 200, 100), base.findViewportByName("inner").getComponent().getBounds());
    }

    /**
     * Reflective call for objects from the other class loader, whose ice classes can't be cast to
     * the test's own. Takes the first public method found with the name and argument count whose
     * parameter types accept every non-null argument. Null fits any parameter, while a primitive
     * parameter never fits, because isInstance is false for primitive classes.
     */
    static Object call(Object o, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                boolean fits = true;
                for (int i = 0; i < args.length; i++)
                    fits &= args[i] == null || m.getParameterTypes()[i].isInstance(args[i]);
                if (fits)
                    return m.invoke(o, args);
            }
        // When no method fits, the call ends in NoSuchMethodException.
        throw new NoSuchMethodException(method);
    }

    @Test(timeout = 30000)
    public void viewNoframesShowsTheNoframesContent() throws Exception {
        String url = write("nf", "<frameset cols='*,*'><frame src=a.html><noframes><body>no frames here</body>"
            + "</noframes></frameset>");
        // The pilot reads the property when its class loads: here, in a class loader of the test's own.
        System.setProperty("ice.pilots.html4.view_noframes", "true");
        // The new loader sees only the location holding ThePilot's classes, with the platform
        // loader as parent, so StormBase and the pilot load again. org.w3c.dom and java.awt types
        // still come from the platform, which is why the casts to Document and Dimension below
        // work.
        URL classes = ThePilot.class.getProtectionDomain().getCodeSource().getLocation();
        Frame other = new Frame();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Object nf = loader.loadClass("ice.storm.StormBase").getConstructor().newInstance();
            call(nf, "setComponentToolkitName", "awt");
            call(nf, "setContainer", other, "nf");
            other.setSize(300, 200);
            other.setVisible(true);
            call(nf, "renderContent", url, null, "nf");
            await("noframes content", () -> {
                // Ready once the noframes text is in the document, the viewport has a component
                // and the document has a height above zero.
                Object vp = call(nf, "findViewportByName", "nf"), pilot = call(vp, "getPilot");
                Element root = pilot == null ? null : ((Document) call(pilot, "getDocument")).getDocumentElement();
                return root != null && root.getTextContent().contains("no frames here") && call(vp, "getComponent") != null
                    && ((Dimension) call(pilot, "getDocumentDimension", new Dimension())).height > 0;
            });
            // No child viewport is made for the frame, since only the noframes content is shown.
            assertNull(call(call(nf, "findViewportByName", "nf"), "getFirstChild"));
            call(nf, "dispose");
        } finally {
            // Cleared even on failure, so later tests load without the property.
            System.clearProperty("ice.pilots.html4.view_noframes");
            other.dispose();
        }
    }
}
