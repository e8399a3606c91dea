/*
 * Checks three rules the engine builds on: UrlMaster resolution, the content type a ContentLoader
 * settles on, and the pilot DefaultFactory makes for a type. UrlMaster is held per Session until
 * that session disposes its resources. ContentLoader.make is called directly here and reports
 * failure through getException rather than by throwing. The type comes from a given type, then a
 * server reply header, then the file name's extension. Local files and a StormBaseTest.Server on
 * the loopback address feed the loader.
 */
package ice.storm;

import static org.junit.Assert.*;

import ice.util.alg.Session;

import java.io.File;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the engine rests on: URL resolution and the choice of content type and pilot.
 */
public class RulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void resolvesAgainstTheBaseOncePerSession() {
        Session session = new Session();
        UrlMaster master = UrlMaster.get(session);
        assertSame(master, UrlMaster.get(session));
        // Relative names resolve against the base's directory and a bare fragment attaches to the
        // base itself; absolute URLs, including javascript:, pass through unchanged.
        assertEquals("file:/d/b.txt", master.resolve("file:/d/a.txt", "b.txt"));
        assertEquals("file:/d/a.txt#x", master.resolve("file:/d/a.txt", "#x"));
        assertEquals("http://h/p", master.resolve("file:/d/a.txt", "http://h/p"));
        // With a null base, the reference comes back exactly as given, even when it is relative.
        assertEquals("file:/e/c.txt", master.resolve(null, "file:/e/c.txt"));
        assertEquals("b.txt", master.resolve(null, "b.txt"));
        assertEquals("javascript:go()", master.resolve("file:/d/a.txt", "javascript:go()"));
        session.disposeResources();
        assertNotSame(master, UrlMaster.get(session));
    }

    /**
     * Runs the loader synchronously, fails the test on any load exception, and returns the chosen
     * type.
     */
    String typeOf(String url, String given) {
        ContentLoader loader = new ContentLoader(url, given);
        loader.make();
        assertNull(loader.getException());
        return loader.getContentType();
    }

    @Test(timeout = 10000)
    public void takesTheTypeFromTheReplyElseFromTheName() throws Exception {
        assertEquals("application/pdf", typeOf(temp.newFile("a.pdf").toURI().toString(), null));
        assertEquals("content/unknown", typeOf(temp.newFile("a.xyz").toURI().toString(), null));
        // A type passed in wins over the name: b.pdf still counts as text/plain.
        assertEquals("text/plain", typeOf(temp.newFile("b.pdf").toURI().toString(), "text/plain"));

        // The server's reply header names text/plain, so the .png name is ignored; releasing the
        // latch first lets the server answer at once.
        StormBaseTest.Server server = new StormBaseTest.Server("Content-Type: text/plain\r\n", 0);
        server.release.countDown();
        assertEquals("text/plain", typeOf(server.url("/a.png"), null));
        // With an empty head, no header names a type, so the type falls back to the .png
        // extension.
        server = new StormBaseTest.Server("", 0);
        server.release.countDown();
        assertEquals("image/png", typeOf(server.url("/a.png"), null));

        // A missing file gives no type but a recorded exception.
        ContentLoader loader = new ContentLoader(new File(temp.getRoot(), "none.txt").toURI().toString(), null);
        loader.make();
        assertNotNull(loader.getException());
    }

    @Test
    public void picksThePilotByTypeMajorTypeOrDefault() {
        DefaultFactory factory = new DefaultFactory();
        factory.loadDefaultResources();
        // Parameters after ";" are ignored and the type is matched without regard to case; an
        // unmatched type yields the plain Pilot class.
        assertEquals(ice.pilots.text.ThePilot.class, factory.createPilot("text/plain; charset=UTF-8").getClass());
        assertEquals(ice.pilots.image.ThePilot.class, factory.createPilot("IMAGE/GIF").getClass());
        assertEquals(ice.pilots.pdf.ThePilot.class, factory.createPilot("application/pdf").getClass());
        assertEquals(Pilot.class, factory.createPilot("application/disabled").getClass());

        String html = null;
        // Looks for the entry that accepts an unlisted type such as foo/bar as well as text/html;
        // the html4 pilot is expected.
        for (Enumeration e = factory.getAllPilotInfos(); e.hasMoreElements(); ) {
            PilotInfo info = (PilotInfo) e.nextElement();
            if (info.isSupportedContentType("foo/bar") && info.isSupportedContentType("text/html"))
                html = info.className;
        }
        assertEquals("ice.pilots.html4.ThePilot", html);
    }
}
