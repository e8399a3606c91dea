/*
 * Drives a StormBase and the project's real pilots inside a visible Frame, then checks the
 * components they build and the viewport messages they send. Recorder collects every message as a
 * "propertyName newValue" string and wakes threads blocked in await, so a test can wait on loads
 * that finish on other threads. load snapshots the count of "contentLoading end", renders, then
 * waits for one more, which lets repeated loads into one viewport wait correctly. The file helpers
 * write text, PNG and PDF files into the temporary folder and return file: URIs. Server is a
 * one-shot loopback HTTP server that holds its reply until its latch is released, then streams
 * body lines slowly.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the engine does, through StormBase and the project's pilots as a host uses them.
 */
public class StormBaseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    StormBase base;
    Frame frame;
    final Recorder messages = new Recorder();

    /** Records the viewport messages as "type value" and waits for them. */
    static class Recorder implements PropertyChangeListener {
        /**
         * One entry per event, for example "contentLoading end" or "pilotLoading begin", kept in
         * arrival order.
         */
        final List<String> list = new ArrayList<String>();
        /**
         * Holds each event's old value at the same index as its string in list.
         */
        final List<Object> loaders = new ArrayList<Object>();

        /**
         * Synchronized with notifyAll, so a thread blocked in await rechecks as soon as any
         * message arrives from a loading thread.
         */
        public synchronized void propertyChange(PropertyChangeEvent e) {
            list.add(e.getPropertyName() + " " + e.getNewValue());
            loaders.add(e.getOldValue());
            notifyAll();
        }

        /** Waits until the message has come count times in all. */
        synchronized void await(String message, int count) throws InterruptedException {
            // Gives up after 10 seconds; wait(100) rechecks even without a notify, and the final
            // assertEquals demands an exact count, so an extra message by then fails as well.
            long end = System.currentTimeMillis() + 10000;
            while (count(message) < count && System.currentTimeMillis() < end)
                wait(100);
            assertEquals(message, count, count(message));
        }

        synchronized int count(String message) {
            int n = 0;
            for (String m : list)
                if (m.equals(message))
                    n++;
            return n;
        }

        /**
         * Filters by prefix: "viewport" drops every message whose property name begins with that
         * word.
         */
        synchronized List<String> without(String type) {
            List<String> result = new ArrayList<String>();
            for (String m : list)
                if (!m.startsWith(type))
                    result.add(m);
            return result;
        }
    }

    @Before
    public void setUp() {
        base = new StormBase();
        base.addPropertyChangeListener(messages, null);
        frame = new Frame();
        frame.setSize(400, 300);
        frame.setVisible(true);
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
    }

    /**
     * Writes the text as UTF-8; the returned URI is the form viewport.getLocation later reports.
     */
    String file(String name, String text) throws Exception {
        File f = temp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.toURI().toString();
    }

    /**
     * Writes a blank RGB PNG of the given size; tests read the width back from the displayed icon.
     */
    String png(String name, int width, int height) throws Exception {
        File f = temp.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.toURI().toString();
    }

    /**
     * Builds a one-page document 200 by 100 points with a filled square; showsAPdf expects the
     * page's label icon to be 200 wide.
     */
    String pdf(String name) throws Exception {
        File f = temp.newFile(name);
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(new PDRectangle(200, 100));
        doc.addPage(page);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.addRect(10, 10, 50, 50);
        content.fill();
        content.close();
        doc.save(f);
        doc.close();
        return f.toURI().toString();
    }

    /**
     * The count is taken before rendering; otherwise an earlier load's end would satisfy the wait
     * at once.
     */
    Viewport load(String url, String viewportName) throws Exception {
        int ends = messages.count("contentLoading end");
        base.renderContent(url, null, viewportName);
        messages.await("contentLoading end", ends + 1);
        return base.findViewportByName(viewportName);
    }

    @Test(timeout = 20000)
    public void showsTextAndSendsTheMessagesInOrder() throws Exception {
        base.setContainer(frame, "main");
        Viewport viewport = load(file("a.txt", "Hello, text"), "main");

        // The full message order of one successful load, with the viewport messages left out.
        assertEquals(List.of("contentLoading stop", "contentLoading request", "contentLoading connect",
                "pilotLoading begin", "pilotLoading end", "contentLoading begin", "contentLoading end"),
                messages.without("viewport"));
        assertTrue(viewport.getPilot() instanceof ice.pilots.text.ThePilot);
        // The text pilot's TextArea is the frame's first child and spans the frame's inner width.
        TextArea text = (TextArea) frame.getComponent(0);
        assertEquals("Hello, text", text.getText());
        Container c = frame;
        assertEquals(c.getWidth() - c.getInsets().left - c.getInsets().right, text.getWidth());
    }

    @Test(timeout = 20000)
    public void reportsAFailedLoad() throws Exception {
        base.setContainer(frame, "main");
        // A missing file ends in contentLoading error before any pilot loads, and the viewport
        // keeps a null pilot.
        base.renderContent(new File(temp.getRoot(), "none.txt").toURI().toString(), null, "main");
        messages.await("contentLoading error", 1);

        assertEquals(0, messages.count("pilotLoading begin"));
        assertNull(base.findViewportByName("main").getPilot());
    }

    @Test(timeout = 20000)
    public void endsALoadThatNoPilotTakes() throws Exception {
        // A factory with no table makes no pilot.
        base.setPilotFactory(new DefaultFactory());
        base.setContainer(frame, "main");
        base.renderContent(file("a.txt", "text"), null, "main");
        messages.await("pilotLoading error", 1);
        // After pilotLoading error the load still has to wind down; poll until the viewport stops
        // loading, then check that content never began.
        while (base.findViewportByName("main").isLoading())
            Thread.sleep(20);
        assertEquals(0, messages.count("contentLoading begin"));
    }

    @Test(timeout = 20000)
    public void showsAPdf() throws Exception {
        base.setContainer(frame, "main");
        Viewport viewport = load(pdf("c.pdf"), "main");

        assertTrue(viewport.getPilot() instanceof ice.pilots.pdf.ThePilot);
        // The PDF pilot nests its view: panel, peer panel, scroll pane, then a pages panel holding
        // one JLabel per page.
        JPanel peer = (JPanel) ((JPanel) frame.getComponent(0)).getComponent(0);
        JPanel pages = (JPanel) ((JScrollPane) peer.getComponent(0)).getViewport().getView();
        assertEquals(1, pages.getComponentCount());
        assertEquals(200, ((JLabel) pages.getComponent(0)).getIcon().getIconWidth());
    }

    @Test(timeout = 20000)
    public void showsAnImageInPlaceOfText() throws Exception {
        base.setContainer(frame, "main");
        load(file("a.txt", "text"), "main");
        // The image replaces the text component, so the frame keeps exactly one child.
        Viewport viewport = load(png("b.png", 40, 30), "main");

        assertTrue(viewport.getPilot() instanceof ice.pilots.image.ThePilot);
        assertEquals(1, frame.getComponentCount());
        JScrollPane pane = (JScrollPane) frame.getComponent(0);
        assertEquals(40, ((JLabel) pane.getViewport().getView()).getIcon().getIconWidth());
    }

    @Test(timeout = 30000)
    public void goesBackForwardReloadsAndFollowsARefWithoutLoading() throws Exception {
        base.setContainer(frame, "main");
        String a = file("a.txt", "a"), b = file("b.txt", "b"), c = file("c.txt", "c");
        load(a, "main");
        load(b, "main");
        Viewport viewport = load(c, "main");
        assertTrue(base.canGoBack("main"));
        assertFalse(base.canGoForward("main"));

        // ends counts the "contentLoading end" messages expected so far; each history step must
        // add exactly one.
        int ends = messages.count("contentLoading end");
        base.goBack("main");
        messages.await("contentLoading end", ++ends);
        base.goBack("main");
        messages.await("contentLoading end", ++ends);
        assertEquals(a, viewport.getLocation());
        assertFalse(base.canGoBack("main"));
        base.goForward("main");
        messages.await("contentLoading end", ++ends);
        assertEquals(b, viewport.getLocation());
        assertTrue(base.canGoForward("main"));
        // A reload keeps the location and keeps the forward entry to c.
        base.reload("main");
        messages.await("contentLoading end", ++ends);
        assertEquals(b, viewport.getLocation());
        assertTrue(base.canGoForward("main"));

        int requests = messages.count("contentLoading request");
        // A fragment-only target does not start a request, so the request count stays the same.
        base.renderContent("#part", null, "main");
        assertEquals(requests, messages.count("contentLoading request"));

        // A new load drops the forward entries.
        load(a, "main");
        assertFalse(base.canGoForward("main"));
        base.goBack("main");
        // Trace: load(a) already brought ends to ends + 1, and goBack adds one more; history is a,
        // b, a, so back lands on b.
        messages.await("contentLoading end", ends + 2);
        assertEquals(b, viewport.getLocation());
    }

    @Test(timeout = 20000)
    public void loadsPageAfterPageIntoAViewportWithoutAComponent() throws Exception {
        // The "none" toolkit plus a callback returning a null container leaves the viewport with
        // no component; the HTML pilot still parses, so the text is read from its DOM.
        base.setComponentToolkitName("none");
        base.setViewportCallback(new ViewportCallback() {
            public void init(StormBase base) {
            }

            public Container createTopLevelContainer(Viewport viewport) {
                return null;
            }

            public void disposeTopLevelContainer(Viewport viewport) {
            }

            public void processViewportMessage(Viewport viewport, String type, Object loader, Object value) {
            }
        });
        load(file("a.html", "<p>first"), "main");
        Viewport viewport = load(file("b.html", "<p>second"), "main");
        assertEquals("second", ((ice.pilots.html4.ThePilot) viewport.getPilot()).getDocument()
                .getDocumentElement().getTextContent().trim());
    }

    /** An old-style callback that gives each top viewport a frame of its own. */
    static class Callback implements StormCallback {
        /**
         * Viewport ids in the order the engine asks for and drops containers.
         */
        final Vector<String> created = new Vector<String>();
        final Vector<String> disposed = new Vector<String>();
        final Vector<String> messages = new Vector<String>();

        public void init(StormBase base) {
        }

        /**
         * Each top-level viewport gets a new Frame titled with its id.
         */
        public Container createTopLevelContainer(String viewportId) {
            created.add(viewportId);
            return new Frame(viewportId);
        }

        public void disposeTopLevelContainer(String viewportId) {
            disposed.add(viewportId);
        }

        public void viewportMessage(String viewportId, String type, Object loader, Object value) {
            messages.add(viewportId + " " + type + " " + value);
        }
    }

    @Test(timeout = 20000)
    public void opensNamedTargetsInCallbackModeAndClosesThem() throws Exception {
        Callback callback = new Callback();
        // In callback mode each target names its own top-level viewport: "main", then one for
        // "_blank", then "other", each created through the callback.
        base.setCallback(callback);
        assertSame(callback, base.getCallback());
        String text = file("a.txt", "a");
        Viewport main = load(text, "main");
        load(text, "_blank");
        Viewport other = load(text, "other");

        assertNotSame(main, other);
        // The _blank viewport's id is known only from the callback, so it is read from the created
        // list.
        assertEquals(List.of(main.getId(), callback.created.get(1), other.getId()), callback.created);
        assertTrue(other.getContainer().getComponent(0) instanceof TextArea);
        assertTrue(callback.messages.contains(other.getId() + " contentLoading end"));
        Vector all = new Vector();
        base.getAllViewports(all);
        assertEquals(3, all.size());

        // Closing "other" disposes only its container, removes it by name, and leaves main in
        // place.
        base.closeViewport("other");
        assertEquals(List.of(other.getId()), callback.disposed);
        assertNull(base.findViewportByName("other"));
        assertSame(main, base.findViewportByName("main"));
    }

    @Test(timeout = 20000)
    public void givesADisabledTypeTheDisabledPilot() throws Exception {
        base.setContainer(frame, "main");
        String image = png("b.png", 4, 4);
        load(image, "main");
        // The type is disabled after one good load; the next load of the same image gets the plain
        // Pilot and the frame is emptied.
        base.setMimeTypeEnabled("image/png", false);
        assertFalse(base.isMimeTypeEnabled("image/png"));
        Viewport viewport = load(image, "main");

        assertEquals(Pilot.class, viewport.getPilot().getClass());
        assertEquals(0, frame.getComponentCount());

        // The type's parameters do not defeat the disable.
        base.setMimeTypeEnabled("text/plain", false);
        // The server replies with a charset parameter; with text/plain disabled, that reply must
        // still get the plain Pilot.
        Server server = new Server("Content-Type: text/plain; charset=utf-8\r\n", 1);
        server.release.countDown();
        load(file("a.txt", "a"), "main");
        assertEquals(Pilot.class, load(server.url("/a.txt"), "main").getPilot().getClass());
        assertFalse(base.isMimeTypeEnabled("text/plain; charset=utf-8"));
    }

    /** Answers one HTTP request on this machine with a head, then body lines one by one. */
    static class Server extends Thread {
        /**
         * Port 0 takes any free port; the backlog of 1 and the loopback address limit it to the
         * one local request.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch release = new CountDownLatch(1);
        final String head;
        final int lines;

        /**
         * Starts itself as a daemon thread, so an unreleased server does not keep the JVM running.
         */
        Server(String head, int lines) throws Exception {
            this.head = head;
            this.lines = lines;
            setDaemon(true);
            start();
        }

        String url(String path) {
            return "http://localhost:" + socket.getLocalPort() + path;
        }

        /**
         * Reads the request head up to its blank line, waits up to 10 seconds for release, sends
         * the status and head, then one line every 30 ms; a client that hangs up ends the run
         * through the catch.
         */
        public void run() {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty())
                    ;
                release.await(10, TimeUnit.SECONDS);
                OutputStream out = s.getOutputStream();
                // HTTP/1.0 with no Content-Length, so the body ends only when the connection
                // closes.
                out.write(("HTTP/1.0 200 OK\r\n" + head + "\r\n").getBytes());
                for (int i = 0; i < lines; i++) {
                    out.write(("line " + i + "\n").getBytes());
                    out.flush();
                    Thread.sleep(30);
                }
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @Test(timeout = 20000)
    public void stopsALoadAndLoadsTheNextOne() throws Exception {
        base.setContainer(frame, "main");
        // The reply is held unreleased, so the load stalls after connecting and can be stopped
        // there.
        Server server = new Server("Content-Type: text/plain\r\n", 1);
        base.renderContent(server.url("/slow.txt"), null, "main");
        messages.await("contentLoading connect", 1);
        base.stopLoading("main");
        server.release.countDown();
        server.join(5000);
        long end = System.currentTimeMillis() + 5000;
        while (!"stopped".equals(base.getViewportState("main")) && System.currentTimeMillis() < end)
            Thread.sleep(20);

        assertEquals("stopped", base.getViewportState("main"));
        assertEquals(0, messages.count("contentLoading begin"));
        assertEquals(2, messages.count("contentLoading stop"));
        load(file("a.txt", "next"), "main");
        assertEquals("next", ((TextArea) frame.getComponent(0)).getText());
    }

    @Test(timeout = 20000)
    public void suspendsResumesDisposesAndTellsPilotsOfLowMemory() throws Exception {
        // Set before the StormBase is built; a minimum of Long.MAX_VALUE means free memory is
        // always short, so every check reports low memory.
        System.setProperty("ice.browser.memoryCheck.period", "20");
        System.setProperty("ice.browser.minMemory", String.valueOf(Long.MAX_VALUE));
        StormBase checked = new StormBase();
        try {
            checked.addPropertyChangeListener(messages, null);
            checked.setContainer(frame, "main");
            Server server = new Server("Content-Type: text/plain\r\n", 50);
            server.release.countDown();
            checked.renderContent(server.url("/long.txt"), null, "main");
            messages.await("contentLoading end", 1);
            // The text pilot stops reading when told of low memory.
            assertTrue(server.isAlive());
            String text = ((TextArea) frame.getComponent(0)).getText();
            assertTrue(text, text.startsWith("line 0\n") && !text.contains("line 49"));
        } finally {
            System.clearProperty("ice.browser.memoryCheck.period");
            System.clearProperty("ice.browser.minMemory");
        }
        checked.suspend();
        checked.resume();
        // After dispose no viewports remain and the frame has lost its components.
        checked.dispose();
        Vector all = new Vector();
        checked.getAllViewports(all);
        assertEquals(0, all.size());
        assertEquals(0, frame.getComponentCount());
    }

    @Test(timeout = 10000)
    public void returnsFromAnEventThreadTaskThatOutlastsItsTimeOut() throws Exception {
        final boolean[] onEventThread = new boolean[1];
        long start = System.currentTimeMillis();
        // The task sleeps 1500 ms against a 200 ms limit; the call must return in under 1200 ms
        // while the task keeps running.
        base.runOnEventThreadAndWait(new Runnable() {
            public void run() {
                onEventThread[0] = base.isEventThread();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
        }, 200);
        assertTrue(System.currentTimeMillis() - start < 1200);
        assertFalse(base.isEventThread());
        // The test relies on the task running on the AWT queue: this empty task, queued behind it,
        // returns only after the flag has been set.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertTrue(onEventThread[0]);

        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            final int task = i;
            // Ten tasks queued with no delay must run in submission order; the check itself runs
            // on the event thread after them.
            base.runOnEventThreadLater(new Runnable() {
                public void run() {
                    order.add(task);
                }
            }, 0);
        }
        Thread.sleep(500);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
            }
        });
    }
}
