/*
 * Tests the bridge between ECMAScript and the pilot's DOM. setUp creates a StormBase with viewport
 * "v" and its ECMAScript scripter, and parses a small page into a DDocument through Lex2 and
 * DOMBuilder. It hands the document to the script window as the variable document by evaluating a
 * function and calling it back. Script errors reach the errors list through the ScripterCallback,
 * and check fails when that list is not empty, so a throw inside a checking script fails the test.
 * Each test looks at both the script-side values and the Java DOM.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The bridge between scripts and the pilot's DOM: W3C members by name, the conversion of
 * values both ways, element.style, handlers and their results.
 */
public class ScriptBridgeTest {

    StormBase base;
    Viewport viewport;
    Scripter scripter;
    DDocument doc;
    /**
     * Filled by the callback. check expects it to be empty; tests that provoke an error count its
     * entries instead.
     */
    final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        base = new StormBase();
        // Installed before any eval, so errors raised during setUp are recorded too.
        base.setScripterCallback(new ScripterCallback() {
            public void scriptError(Viewport viewport, String message) {
                errors.add(message);
            }
        });
        viewport = new Viewport(base, "v");
        scripter = base.getScripter("ECMAScript");
        doc = DOM.getInstance(null).createDDocument(null, true);
        // The builder fills doc as Lex2 parses.
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setInputStream(new ByteArrayInputStream(("<html><body><p id=a style='color: blue'>one</p>"
            + "<p>two</p><select><option>a</select></body></html>").getBytes("UTF-8")), "UTF-8");
        lex.parse();
        // The window gets the document as its variable "document".
        Object give = scripter.eval(viewport, "(function (d) { document = d; })", null, 1);
        // eval returns the function object, and evalCallback calls it with doc, so scripts see the
        // Java document through its wrapper.
        scripter.evalCallback(viewport, give, new Object[] {doc});
    }

    @After
    public void tearDown() {
        base.dispose();
    }

    /** Runs the script; it throws when a check fails. */
    void check(String script) {
        // The list is checked after each script, so an error left by an earlier step also fails
        // here.
        scripter.eval(viewport, script, "text/javascript", 1);
        assertEquals(List.of(), errors);
    }

    @Test
    public void membersOfTheW3CInterfacesAreReachedByName() {
        // Among the checks: the string '1' works as an index to item; an index out of range gives
        // undefined; numbers and booleans arrive as script primitives; the same node always yields
        // the same wrapper, so an expando property survives; a missing element gives null; a void
        // method returns undefined; and 7 is stored as the string '7'.
        check("var ps = document.getElementsByTagName('p');"
            + "if (ps.length !== 2 || ps[1].firstChild.data !== 'two' || ps.item('1') !== ps[1]) throw 'lists';"
            + "if (ps[2] !== undefined || ps[0].nodeType !== 1) throw 'numbers';"
            + "if (typeof ps[0].hasChildNodes() != 'boolean') throw 'booleans';"
            + "if (document.getElementById('a') !== ps[0]) throw 'one wrapper';"
            + "if (document.getElementById('none') !== null) throw 'null';"
            + "ps[0].mark = 'kept'; if (document.getElementById('a').mark !== 'kept') throw 'expando';"
            + "if (ps[0].setAttribute('title', 7) !== undefined || ps[0].title !== '7') throw 'void, string';"
            + "document.title = 'Made'; document.body.appendChild(document.createElement('div'));");
        // The script's writes are visible in the Java DOM.
        assertEquals("Made", doc.getTitle());
        assertEquals("DIV", doc.getDBody().getLastDChild().getNodeName());

        // Run without check because an error is expected: the string cannot be converted to a
        // Node, and a TypeError reaches the callback.
        scripter.eval(viewport, "document.body.appendChild('text')", null, 1);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("TypeError: text is not a org.w3c.dom.Node"));
    }

    @Test
    public void styleChangesKeepTheAttributeAndReachTheLayoutAsStyleEvents() {
        final List<String> events = new ArrayList<String>();
        // Capturing listener that records the target's id, the property name and the new value of
        // each CSSModified event.
        doc.addEventListener("CSSModified", new EventListener() {
            public void handleEvent(Event e) {
                DMutationEvent m = (DMutationEvent) e;
                events.add(((DElement) m.getTarget()).getId() + " " + m.getAttrName() + "=" + m.getNewValue());
            }
        }, true);
        // The color comes from the style attribute; a property that is not set reads as an empty
        // string.
        check("var s = document.getElementById('a').style;"
            + "if (s.color !== 'blue' || s.fontSize !== '' || typeof s.toString != 'function') throw 'read';"
            + "s.color = 'red'; s.backgroundColor = 'white'; s.display = '';");
        // Script names are hyphenated for the events, and assigning '' reports a new value of
        // null.
        assertEquals(List.of("a color=red", "a background-color=white", "a display=null"), events);
        // The attribute is rewritten with only the declarations still set, so display does not
        // appear.
        assertEquals("color: red; background-color: white",
                     ((DElement) doc.getElementById("a")).getAttribute("style"));
    }

    @Test
    public void handlersGetThisAndTheEventAndTheirFalseStopsTheDefault() {
        DElement p = (DElement) doc.getElementById("a");
        DOMEvent click = doc.createDOMEvent(1, p);
        // A handler that returns false yields false, so the default is stopped.
        assertFalse(scripter.evalEventHandler(viewport, p,
                                              "if (this.id == 'a' && event.type == 'click') return false", click));
        // Other results, even the falsy 0, yield true.
        assertTrue(scripter.evalEventHandler(viewport, p, "return 0", click));
        // initEvent from script changes the Java event: 1 becomes bubbles true and '' becomes
        // cancelable false.
        scripter.evalEventHandler(viewport, p, "event.initEvent('custom', 1, '')", click);
        assertEquals("custom", click.getType());
        assertTrue(click.getBubbles() && !click.getCancelable());
        // With a null element, a function handler gets window as this and the event as its
        // argument.
        String code = "(function (e) { return !(this === window && e.target.id == 'a'); })";
        Object handler = scripter.eval(viewport, code, null, 1);
        assertFalse(scripter.evalEventHandler(viewport, null, handler, click));

        // The undefined name raises one reported error, and the result is still true.
        assertTrue(scripter.evalEventHandler(viewport, p, "return nothing", click));
        assertEquals(1, errors.size());
        // Code of the vbscript type is not run: eval returns null and the title stays empty.
        assertNull(scripter.eval(viewport, "document.title = 'not run'", "text/vbscript", 1));
        assertEquals("", doc.getTitle());
    }
}
