/*
 * Runs javascript: URLs through StormBase into the viewport named "main" and checks the scripting
 * state they share. The ScripterCallback set up in setUp turns each script error into a "viewport
 * name: message" entry in errors, so an empty list means every script ran cleanly. The test relies
 * on call order: globals persist from one URL to the next, a script rendered while suspended must
 * leave no effect, and unloadAllScripters drops both the globals and the scripter object.
 */
package ice.scripters.js;

import static org.junit.Assert.*;

import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Scripting in the engine, through StormBase as a host uses it.
 */
public class ScripterTest {

    StormBase base;
    Frame frame;
    /**
     * Filled only by the callback; entries look like "main: ReferenceError: ...", and the
     * assertions below read them by index in arrival order.
     */
    final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() {
        base = new StormBase();
        base.setScripterCallback(new ScripterCallback() {
            public void scriptError(Viewport viewport, String message) {
                errors.add(viewport.getName() + ": " + message);
            }
        });
        frame = new Frame();
        base.setContainer(frame, "main");
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
    }

    @Test
    public void javascriptUrlsRunInTheViewportsWindowWhileTheScriptersRun() {
        base.renderContent("javascript:var n = 41", null, "main");
        base.suspend();
        base.renderContent("javascript:n = 0", null, "main");
        base.resume();
        // Trace: n starts at 41 from the first URL, n++ makes 42, and self must be window, so
        // nothing is thrown and errors stays empty.
        base.renderContent("javascript:n++; if (window.n !== 42 || self !== window) throw 'n is ' + n",
                           null, "main");
        assertEquals(List.of(), errors);
        Object scripter = base.getScripter("javascript");
        assertSame(scripter, base.getScripter("ECMAScript"));

        base.renderContent("javascript:nowhere()", null, "main");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0),
                   errors.get(0).startsWith("main: ReferenceError: \"nowhere\" is not defined"));

        // After unloading, n no longer exists, so this URL adds a second ReferenceError, and
        // getScripter hands out a new object.
        base.unloadAllScripters();
        base.renderContent("javascript:n", null, "main");
        assertNotSame(scripter, base.getScripter("javascript"));
        assertEquals(2, errors.size());
        assertTrue(errors.get(1), errors.get(1).contains("\"n\" is not defined"));
    }
}
