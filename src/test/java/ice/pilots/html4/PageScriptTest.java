/*
 * Runs scripts in real AWT pages and checks how they change the document, the layout, history and
 * on-screen form controls. setUp makes a new StormBase for each test, routes every script error
 * into errors, writes next.html and shows PAGE, whose onload sets the title to Loaded. await polls
 * on the event thread until the title matches and layout is valid; this is how tests learn that a
 * script or load has finished. Later scripts run as javascript: URLs rendered into "main", and
 * most report back by setting document.title.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scripts in pages of the HTML pilot in an AWT window, through StormBase as the README example
 * starts it.
 */
public class PageScriptTest {

    /**
     * Each part feeds a test. onload sets the title, document.write adds p#w in place, and the
     * link's onclick records the event type and cancels. The last script calls an undefined
     * function, so exactly one error arrives.
     */
    static final String PAGE = "<html><head><title>T</title>"
        + "<script>function loaded() { document.title = 'Loaded'; }</script></head>"
        + "<body onload='loaded()'><p id=a>before</p><script>document.write('<p id=w>written</p>')</script>"
        + "<p>after</p><a href=next.html onclick='window.seen = window.event.type; return false'"
        + " onmouseover='return true'>link</a> <select id=s><option>a</select><script>nowhere()</script>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StormBase base;
    Frame frame;
    /**
     * Errors are kept in the order the scripts failed; the form test relies on this when it reads
     * errors.get(1).
     */
    final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        base = new StormBase();
        base.setComponentToolkitName("awt");
        base.setScripterCallback(new ScripterCallback() {
            public synchronized void scriptError(Viewport viewport, String message) {
                errors.add(message);
            }
        });
        frame = new Frame();
        base.setContainer(frame, "main");
        frame.setSize(500, 400);
        frame.setVisible(true);
        Files.write(new File(temp.getRoot(), "next.html").toPath(), "<p>Next page".getBytes());
        render(new File(temp.getRoot(), "page.html"), PAGE);
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
    }

    ThePilot pilot() {
        return (ThePilot) base.findViewportByName("main").getPilot();
    }

    DDocument doc() {
        return pilot().getDDocument();
    }

    CSSBox box(String id) {
        return pilot().getCSSLayout().findCSSBox((DNode) doc().getElementById(id));
    }

    /** Shows the page and waits until it is laid out with its title "Loaded". */
    void render(File file, String page) throws Exception {
        Files.write(file.toPath(), page.getBytes("UTF-8"));
        base.renderContent(file.toURI().toString(), null, "main");
        await("Loaded");
    }

    /** Waits until the document has the title and its layout is valid. */
    void await(final String title) throws Exception {
        // The check runs on the event thread every 100 ms for up to 10 seconds, and the array
        // carries the answer out of the Runnable.
        final boolean[] done = new boolean[1];
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    // A missing pilot counts as not done.
                    done[0] = pilot() != null && title.equals(doc().getTitle())
                        && pilot().getCSSLayout().isLayoutValid();
                }
            });
        }
        assertTrue("title " + title, done[0]);
    }

    /** Clicks the element of the id, on the event thread. */
    void click(final String id) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DElement el = (DElement) doc().getElementById(id);
                // Creates event 1 for the element and dispatches it there; the button and link
                // tests rely on this running their onclick handlers.
                doc().dispatch(doc().createDOMEvent(1, el), el);
            }
        });
    }

    String tags() {
        StringBuilder sb = new StringBuilder();
        // Only element children of body are named, so text between them is skipped.
        for (DNode n = doc().getDBody().getFirstDChild(); n != null; n = n.getNextDSibling())
            sb.append(n instanceof DElement ? n.getNodeName() + " " : "");
        return sb.toString().trim();
    }

    @Test
    public void scriptsWriteInPlaceAndAnErrorLeavesThePage() {
        // The head script is not in body. p#w follows the script that wrote it, before "after",
        // and the failing script stays in the tree.
        assertEquals("P SCRIPT P P A SELECT SCRIPT", tags());
        assertNotNull(box("w"));
        // Only the call to nowhere() fails; the page still finishes and is laid out.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("ReferenceError: \"nowhere\" is not defined"));
    }

    @Test
    public void aClickHandlerReturningFalseStopsTheLinkAndMouseoverIsInverted() throws Exception {
        // The panel the page is drawn on is the first child of the window's first child.
        final Container panel = (Container) ((Container) frame.getComponent(0)).getComponent(0);
        Rectangle r = new Rectangle();
        DElement link = (DElement) doc().getElementsByTagName("a").item(0);
        pilot().getCSSLayout().findCSSBox(link.getFirstDChild()).findBoundingBox(r);
        for (final int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // Aimed 3 pixels into the link's text, halfway down.
            final int x = r.x + 3, y = r.y + r.height / 2;
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    // The move carries no button; the press and release hold button 1.
                    int mask = id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
                    panel.dispatchEvent(new MouseEvent(panel, id, 0, mask, x, y, 1, false, MouseEvent.BUTTON1));
                }
            });
        }
        // Reads window.seen back through the title; "click" shows the handler saw a click event.
        base.renderContent("javascript:document.title = window.seen", null, "main");
        await("click");
        // Gives a followed link time to load. The location must still end in page.html, because
        // the handler returned false.
        Thread.sleep(500);
        assertTrue(base.findViewportByName("main").getLocation().endsWith("page.html"));

        // onmouseover returns true, and the test expects dispatching event 5 on the link to report
        // false.
        assertFalse(doc().dispatch(doc().createDOMEvent(5, link), link));
    }

    @Test
    public void styleChangesRepaintOrLayOutAgain() throws Exception {
        // A colour change must repaint without mutating the document: the mutation count stays the
        // same and the new colour is on the box at once.
        int mutation = doc().getMutation();
        base.renderContent("javascript:document.getElementById('a').style.color = 'red'", null, "main");
        assertEquals(mutation, doc().getMutation());
        assertEquals(Color.red, box("a").css.color);

        Rectangle before = new Rectangle(), after = new Rectangle();
        box("w").findBoundingBox(before);
        // Hiding p#a needs a new layout. await waits until layout is valid again, after which p#w
        // sits higher.
        base.renderContent("javascript:document.getElementById('a').style.display = 'none'", null, "main");
        await("Loaded");
        box("w").findBoundingBox(after);
        assertTrue(before + " " + after, after.y < before.y);
    }

    @Test
    public void windowMethodsMakeOptionsXmlDocumentsAndDownloads() throws Exception {
        Files.write(new File(temp.getRoot(), "data.txt").toPath(), "downloaded".getBytes());
        // new Option appends an option with value 2, and the ActiveX object gives an XML document.
        // The title combines the name of its root and that value.
        base.renderContent("javascript:document.getElementById('s').appendChild(new Option('b', '2'));"
            + "var xml = new ActiveXObject('Msxml2.DOMDocument');"
            + "xml.appendChild(xml.createElement('root'));"
            + "var option = document.getElementById('s').lastChild;"
            + "document.title = xml.documentElement.nodeName + ' ' + option.getAttribute('value')", null, "main");
        await("root 2");
        Choice choice = null;
        // Keeps the last Choice among the panel's components; the page has one, the select.
        for (java.awt.Component c : ((Container) ((Container) frame.getComponent(0)).getComponent(0)).getComponents())
            choice = c instanceof Choice ? (Choice) c : choice;
        assertEquals("b", choice.getItem(1));

        // The relative name resolves against the page's folder. The callback gets the file's text
        // and shows it as the title.
        base.renderContent("javascript:document.startDownload('data.txt',"
                           + " function (text) { document.title = text; })", null, "main");
        await("downloaded");
    }

    @Test
    public void scriptsReadAndSetFormControlsOnScreenAndTheFormSubmitsAndResets() throws Exception {
        File file = new File(temp.getRoot(), "form.html");
        // onload reports q's value, the select's selected index and whether q finds its form. The
        // set button changes all three controls and sets the title to the option count.
        Files.write(file.toPath(), ("<body onload=\"var q = document.getElementById('q'), s = document.getElementById('s');"
            + " document.title = 'v=' + q.value + ' si=' + s.selectedIndex + ' f=' + (q.form ? 'yes' : 'no')\">"
            + "<form action=next.html><input id=q name=q value=abc><input type=checkbox id=c name=c>"
            + "<select id=s name=s><option>a<option selected>b</select><input type=button id=set"
            + " onclick=\"var d = document, s = d.getElementById('s'); d.getElementById('q').value = 'new';"
            + " d.getElementById('c').checked = true; s.add(new Option('c', '3')); s.selectedIndex = 2;"
            + " d.title = s.options.length\"><input type=reset id=reset><button type=reset id=back>Back</button>"
            + "<a id=bad onclick='document.forms[0].submitt()'>x</a><a id=go onclick='document.forms[0].submit()'>y</a>"
            + "</form>").getBytes());
        base.renderContent(file.toURI().toString(), null, "main");
        await("v=abc si=1 f=yes");
        // The controls appear as panel children in page order: text field, checkbox, choice.
        Component[] controls = ((Container) ((Container) frame.getComponent(0)).getComponent(0)).getComponents();
        TextField q = (TextField) controls[0];
        Checkbox c = (Checkbox) controls[1];
        Choice s = (Choice) controls[2];
        click("set");
        await("3");
        assertEquals("new", q.getText());
        assertTrue(c.getState());
        assertEquals("c", s.getItem(2));
        assertEquals(2, s.getSelectedIndex());

        // Both the reset input and the reset button restore the values from the markup, including
        // text typed into the field.
        click("reset");
        assertEquals("abc", q.getText());
        assertFalse(c.getState());
        assertEquals(1, s.getSelectedIndex());
        q.setText("typed");
        click("back");
        assertEquals("abc", q.getText());

        // The misspelt submitt gives the second error, after the one from the page loaded in
        // setUp.
        click("bad");
        assertTrue(errors.get(1), errors.get(1).startsWith("TypeError: Cannot find function submitt"));
        // submit sends q and the selected option's text b, and the unchecked checkbox adds
        // nothing, so the URL ends in ?q=abc&s=b.
        click("go");
        String location = "";
        // Polls the location for up to 10 seconds until a query string appears.
        for (long end = System.currentTimeMillis() + 10000; !location.contains("?") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            location = "" + base.findViewportByName("main").getLocation();
        }
        assertTrue(location, location.endsWith("next.html?q=abc&s=b"));
    }

    @Test
    public void aJavascriptUrlWritesANewDocument() throws Exception {
        // write followed by close replaces the document. The new one has no title, so await waits
        // for an empty title and a valid layout.
        base.renderContent("javascript:document.write('<p>hi</p>'); document.close()", null, "main");
        await("");
        assertEquals("P", tags());
        assertEquals("hi", doc().getDBody().getTextContent());
        assertNotNull(pilot().getCSSLayout().findCSSBox(doc().getDBody().getFirstDChild()));
    }
}
