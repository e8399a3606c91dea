/*
 * Lays out and paints pages without showing any window, and checks CSSLayout's boxes, pixels and
 * hit tests directly. start builds a new StormBase for each test and counts finished loads through
 * a property listener. load writes a page, renders it, blocks until a load has ended, then lays it
 * out at the given width and a height of 300. The helpers turn element ids into CSS boxes and
 * bounding rectangles, and paint renders the layout into an image on white, so tests can assert on
 * coordinates and colours.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pages laid out and painted by the pilot's CSSLayout, as the view drives it. */
public class LayoutTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StormBase base;
    Frame frame;
    int loads;

    @Before
    public void start() {
        base = new StormBase();
        // Only contentLoading events whose new value is "end" count. The increment and notifyAll
        // run under the test's lock, the same one load waits on.
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("contentLoading") && "end".equals(e.getNewValue())) {
                    synchronized (LayoutTest.this) {
                        loads++;
                        LayoutTest.this.notifyAll();
                    }
                }
            }
        }, null);
        frame = new Frame();
        // The frame is never made visible, so these tests need no window on screen.
        base.setComponentToolkitName("none");
        base.setContainer(frame, "main");
    }

    @After
    public void stop() {
        base.dispose();
        frame.dispose();
    }

    /** The page in a new engine. */
    synchronized CSSLayout load(String html, int width) throws Exception {
        // The page has no closing tags, and body margin 0 puts the first boxes at x 0.
        File f = temp.newFile();
        Files.write(f.toPath(), ("<html><body style='margin: 0'>" + html).getBytes("UTF-8"));
        base.renderContent(f.toURI().toString(), null, "main");
        // loads is never reset, so only the first call in a test waits; each test here calls load
        // once. wait releases the lock so the listener can count.
        while (loads == 0) {
            wait(10000);
        }
        // Layout is redone here at the requested width, apart from any window size.
        CSSLayout layout = ((ThePilot) base.findViewportByName("main").getPilot()).getCSSLayout();
        layout.layout(width, 300);
        return layout;
    }

    static CSSBox box(CSSLayout layout, String id) {
        // Looks the element up by id and returns the CSS box made for it.
        return layout.findCSSBox((DNode) layout.doc.getElementById(id));
    }

    static Rectangle bounds(CSSLayout layout, String id) {
        Rectangle r = new Rectangle();
        // findBoundingBox fills r with the box's area.
        box(layout, id).findBoundingBox(r);
        return r;
    }

    static BufferedImage paint(CSSLayout layout) {
        // The image takes the layout's whole size, so every box can be read back by pixel.
        BufferedImage img = new BufferedImage(layout.getWidth(), layout.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setClip(0, 0, img.getWidth(), img.getHeight());
        layout.paint(g);
        g.dispose();
        return img;
    }

    @Test(timeout = 30000)
    public void showsAPageAtTwoWidthsWithItsTextImagesFloatsAndPositionedBoxes() throws Exception {
        File png = new File(temp.getRoot(), "red.png");
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 40, 30);
        ImageIO.write(red, "png", png);
        String page = "<h1 id=h>Title</h1><p id=p>One two three words here. And a second sentence follows it"
            + " to make the paragraph wrap!</p><ul><li id=li>item</ul>"
            + "<div style='float: left; width: 60px; height: 50px'>F</div><p id=beside>Beside</p>"
            + "<div id=abs style='position: absolute; left: 150px; top: 20px; width: 50px; height: 30px'></div>"
            + "<p id=bg style='background-color: #ffff00; clear: left'><a id=a href=x.html>link</a>"
            + " <img id=img src=red.png></p>";
        CSSLayout layout = load(page, 400);
        // The image arrives after the page. The loop lays out again every 100 ms, for up to 5
        // seconds, until the image's first box has a width.
        for (int i = 0; i < 50 && (box(layout, "img").first == null || box(layout, "img").first.width == 0); i++) {
            Thread.sleep(100);
            layout.layout(400, 300);
        }
        // Paragraph and page heights at 400 wide, compared after narrowing to 200.
        int wide = box(layout, "p").height, docHeight = layout.getHeight();
        // The heading is expected to be more than one and a half times the list item's height.
        assertTrue(box(layout, "h").height > 3 * box(layout, "li").height / 2);
        assertEquals(new Rectangle(150, 20, 50, 30), bounds(layout, "abs"));
        // The block beside the 60-pixel left float still starts at 0; only its text moves past the
        // float, to x 60.
        assertEquals(0, bounds(layout, "beside").x);
        Rectangle word = new Rectangle();
        box(layout, "beside").first.findBoundingBox(word);
        assertEquals(60, word.x);

        BufferedImage img = paint(layout);
        Rectangle pic = bounds(layout, "img"), link = bounds(layout, "a"), li = bounds(layout, "li");
        assertEquals(new Rectangle(pic.x, pic.y, 40, 30), pic);
        assertEquals(Color.red.getRGB(), img.getRGB(pic.x + 20, pic.y + 15));
        // x 390 lies right of the image on its line, inside the yellow paragraph, which spans the
        // full 400-pixel width.
        assertEquals(Color.yellow.getRGB(), img.getRGB(390, pic.y + 2));
        // Counts the non-white pixels in the 20-pixel strip left of the list item, where its
        // marker is painted; more than 4 are required.
        int marker = 0;
        for (int x = li.x - 20; x < li.x; x++) {
            for (int y = li.y; y < li.y + li.height; y++) {
                marker += img.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
            }
        }
        assertTrue(marker > 4);
        // Saves the painted page to the system temp directory for inspection; nothing reads it
        // back.
        ImageIO.write(img, "png", new File(System.getProperty("java.io.tmpdir"), "layouttest.png"));

        // A point inside the link hits the box of its text, whose DOM parent is the A element.
        CSSBox hit = layout.getBoxAt(link.x + 2, link.y + link.height / 2, 0, 0, new Point());
        assertEquals("A", hit.getDomNode().getParentNode().getNodeName());
        assertEquals(21, layout.getCount(2));
        assertEquals(7, layout.getCount(3));
        assertEquals("three", layout.getText(2, 3, false));

        // At 200 wide the paragraph wraps into more lines, so both it and the page grow taller.
        layout.layout(200, 300);
        assertTrue(box(layout, "p").height > wide);
        assertTrue(layout.getHeight() > docHeight);
        int h1 = box(layout, "h").height;
        // With zoom set to 512, the heading is laid out again at 400 wide and is expected at twice
        // its earlier height, within 4 pixels.
        layout.setLayoutZoom(512);
        layout.layout(400, 300);
        assertEquals(2 * h1, box(layout, "h").height, 4);
    }

    /**
     * Bounds of the element's first child box, which for these elements holds its text.
     */
    static Rectangle text(CSSLayout layout, String id) {
        Rectangle r = new Rectangle();
        box(layout, id).first.findBoundingBox(r);
        return r;
    }

    @Test(timeout = 30000)
    public void linesBreakAtSpacesUnlessPreformattedOrNowrapAndAlign() throws Exception {
        CSSLayout layout = load("<p id=n style='width: 100px'>aaaa bbbb cccc dddd eeee</p>"
            + "<pre id=pre>one  two\nthree</pre><p id=nw style='white-space: nowrap; width: 50px'>xx yy zz ww</p>"
            + "<p id=c style='text-align: center; width: 200px'>mid</p>", 400);
        // The height of one line, taken from the centred paragraph, whose single word fits on one
        // line.
        int line = text(layout, "c").height;
        Rectangle n = text(layout, "n"), pre = text(layout, "pre"), nw = text(layout, "nw"), c = text(layout, "c");
        // n must stay within its 100-pixel width and wrap to at least two lines.
        assertTrue(n.width <= 100 && n.height >= 2 * line);
        // pre keeps both spaces of "one  two" and its newline. Its width equals the metrics' width
        // of that string, and its height is two font lines within 2 pixels.
        assertEquals(CSSBox.metrics(CSSBox.font(box(layout, "pre").css)).stringWidth("one  two"), pre.width);
        assertEquals(2 * CSSBox.metrics(CSSBox.font(box(layout, "pre").css)).getHeight(), pre.height, 2);
        // nowrap lets the text run past its 50-pixel width on a single line.
        assertTrue(nw.width > 50 && nw.height == line);
        // Centring puts the text (200 - width) / 2 from the paragraph's left edge, within 1 pixel.
        assertEquals((200 - c.width) / 2, c.x - bounds(layout, "c").x, 1);
    }

    @Test(timeout = 30000)
    public void verticalMarginsCollapseAndAutoMarginsCenter() throws Exception {
        CSSLayout layout = load("<div id=a style='margin-bottom: 30px; height: 10px'></div>"
            + "<div id=b style='margin-top: 20px; height: 10px'></div>"
            + "<div id=c style='width: 100px; margin: 0 auto; height: 5px'></div>", 400);
        // Adjacent margins of 30 and 20 collapse to 30, so b starts 10 + 30 = 40 below a.
        assertEquals(40, bounds(layout, "b").y - bounds(layout, "a").y);
        // c follows at 40 + 10 = 50, and its auto side margins centre it at (400 - 100) / 2 = 150.
        assertEquals(new Rectangle(150, 50, 100, 5), bounds(layout, "c"));
    }

    @Test(timeout = 30000)
    public void floatsGoToTheirSideTextRunsBesideAndClearGoesBelow() throws Exception {
        CSSLayout layout = load("<div id=l style='float: left; width: 50px; height: 40px'></div>"
            + "<div id=r style='float: right; width: 30px; height: 60px'></div><p id=t style='margin: 0'>text</p>"
            + "<div id=cl style='clear: both'>x</div><div id=s style='float: left'>shrink</div>", 400);
        assertEquals(new Rectangle(0, 0, 50, 40), bounds(layout, "l"));
        // The right float sits against the right edge: 400 - 30 = 370.
        assertEquals(new Rectangle(370, 0, 30, 60), bounds(layout, "r"));
        // The paragraph's text starts after the 50-pixel left float.
        assertEquals(50, text(layout, "t").x);
        // clear: both drops below the taller float, the right one, which is 60 high.
        assertEquals(60, bounds(layout, "cl").y);
        // A float with no width shrinks to fit its text.
        assertEquals(text(layout, "s").width, bounds(layout, "s").width);
    }

    @Test(timeout = 30000)
    public void positionedBoxesMoveByTheirOffsetsAndTheHigherZIndexIsHit() throws Exception {
        CSSLayout layout = load("<div id=rel style='position: relative; left: 10px; top: 5px; height: 20px'>r s</div>"
            + "<div id=after style='height: 10px'></div>"
            + "<div id=low style='position: absolute; left: 0; top: 100px; width: 50px; height: 50px; z-index: 2'></div>"
            + "<div id=high style='position: absolute; left: 20px; top: 120px; width: 50px; height: 50px'></div>"
            + "<div id=fix style='position: fixed; right: 0; bottom: 0; width: 40px; height: 20px'></div>", 400);
        // Relative offsets move the box by 10 and 5, while it keeps the full 400 width.
        assertEquals(new Rectangle(10, 5, 400, 20), bounds(layout, "rel"));
        // The next block ignores the offset and starts where rel would be without it, 20 down.
        assertEquals(20, bounds(layout, "after").y);
        // At 30,130 both absolute boxes overlap; low wins by its z-index of 2, even though high
        // comes later.
        assertSame(box(layout, "low"), layout.getBoxAt(30, 130, 0, 0, new Point()));
        // At 60,160 only high covers the point, since low ends at x 50.
        assertSame(box(layout, "high"), layout.getBoxAt(60, 160, 0, 0, new Point()));
        // A fixed box at right 0 and bottom 0 is placed against the 400 by 300 area, at 360,280.
        assertEquals(new Rectangle(360, 280, 40, 20), bounds(layout, "fix"));
    }

    @Test(timeout = 30000)
    public void hoverAndFocusStylesAreSwappedInByEventType() throws Exception {
        CSSLayout layout = load("<style>a:hover { color: red } a:focus { color: green }</style>"
            + "<a id=a href=x.html>link</a>", 400);
        CSSBox a = box(layout, "a");
        // The pointer is over the link's text.
        a.first.applyDynamicStyle(5);
        assertEquals(Color.red, a.first.css.color);
        // 7 and then 21 are expected to give the :focus colour; CSS green is 0, 128, 0.
        a.applyDynamicStyle(7);
        a.applyDynamicStyle(21);
        assertEquals(new Color(0, 128, 0), a.first.css.color);
        // 22 is expected to take the focus colour away again.
        a.applyDynamicStyle(22);
        assertNotEquals(new Color(0, 128, 0), a.first.css.color);
    }

    @Test(timeout = 30000)
    public void pageBackgroundFillsThePaneAndPseudoCountersAndInlineOutlinesShow() throws Exception {
        CSSLayout layout = load("<style>body { background: #c0ffc0 } span { outline: 2px solid blue }"
            + " h3:before { content: 'Sec ' counter(sec) '. '; counter-increment: sec }</style>"
            + "<h3>One</h3><h3 id=two>Two</h3><p><span id=s>outlined</span>", 400);
        // The generated :before text of the second h3 is the first child of its first box, with
        // the counter at 2.
        assertEquals("Sec 2. ", ((DTextNode) box(layout, "two").first.first.getDomNode()).getData());
        BufferedImage img = paint(layout);
        // The point 200,295 lies below the content, near the bottom of the 300-high pane, yet it
        // still gets the body background.
        assertEquals(new Color(0xc0ffc0).getRGB(), img.getRGB(200, 295));
        Rectangle s = bounds(layout, "s");
        // The 2-pixel outline is painted outside the span, so the row just above its bounds is
        // blue.
        assertEquals(Color.blue.getRGB(), img.getRGB(s.x + 5, s.y - 1));
    }
}
