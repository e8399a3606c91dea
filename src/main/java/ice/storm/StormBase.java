/*
 * Coordinates a browser engine instance: it owns the list of top-level viewports, each the root of
 * a tree of child viewports, and a pilot factory, history manager, scripters, property listeners
 * and an optional memory-check thread. Rendering goes from renderContent (which may hand "scheme:"
 * URLs to a scripter) through an optional in-document fragment jump. It then stops any running
 * load and either queues the loader on the viewport or runs do_render_content directly.
 * do_render_content clears the viewport, reusing or starting a pilot, and then parses. Progress is
 * reported through sendViewportMessage: first to the viewport callback, then to listeners on the
 * viewport and each ancestor, and last to the global listeners. The shared viewport and scripter
 * state is mostly guarded by one private lock object.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;
import ice.util.alg.Session;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StormBase {

    /**
     * Printed in the startup banner by the static initializer below.
     */
    public static final String VERSION = "v6_0_2";

    public static final String EXPIRES_STRING = "EXPIRY_DATE_TEXT";

    /**
     * date of the day when the software expires
     */
    public static final String EXPIRES_LONG = "20041229";

    // when set to true prevents reuse of pilots when changing content in the same view
    private static final boolean pilotReuseDisabled = Defs.booleanProperty("ice.storm.disable_pilot_reuse");

    static {
        // With tracing on, the banner goes to the debug trace; otherwise it is printed to standard
        // output unless the ice.browser.verbose property is set false, since it defaults to true.
        if (Debug.trace) {
            Debug.traceAsIs("ICEbrowser " + VERSION);
        } else if (Defs.booleanProperty("ice.browser.verbose", true)) {
            System.out.println("ICEbrowser " + VERSION);
            System.out.println("(c) Example Software Ltd.");
        }
        // The emulated user agent is installed only when http.agent is unset, so a value
        // configured by the embedding application is kept.
        if (Defs.property("http.agent") == null) { // don't override
            Defs.setSystemProperty("http.agent", Emulation.getEmulatedUserAgent());
        }
    }

    /**
     * Visitor that Viewport.iterate applies in do_clear_content, so each visited viewport's pilot
     * gets beforeUnload before content is cleared; viewports without a pilot are skipped.
     */
    final class ViewportUnloader implements ViewportVisitor {

        public final void visit(Viewport viewport) {
            Pilot pilot = viewport.getPilot();
            if (pilot != null)
                pilot.beforeUnload();
        }

        ViewportUnloader() {
        }
    }

    /**
     * Background poller created only by startMemoryCheck when a positive period is configured; the
     * thread starts inside the constructor and runs until dispose sets shouldStop.
     */
    class MemoryCheck
            implements Runnable {

        public void run() {
            // shouldStop is tested only after each sleep and check, so after dispose the thread
            // can still run for up to one more interval.
            while (!shouldStop) {
                try {
                    // An interrupt is only logged; the loop carries on and still runs the check,
                    // so only shouldStop ends the thread.
                    Thread.sleep(checkInterval);
                } catch (InterruptedException ie) {
                    if (Debug.ex)
                        Debug.ex(ie);
                }
                checkMemory();
            }
        }

        /**
         * When the memory manager reports low memory, onLowMemory walks every top viewport tree
         * and asks each pilot to release memory.
         */
        private void checkMemory() {
            if (memoryManager.isLowMemory())
                onLowMemory();
        }

        /**
         * Volatile so the write made by dispose on another thread is seen by the polling loop.
         */
        volatile boolean shouldStop;
        long checkInterval;
        MemoryManager memoryManager;

        /**
         * Constructing the object starts the thread. It is a daemon thread, so it does not keep
         * the JVM alive.
         */
        MemoryCheck(long checkInterval) {
            memoryManager = MemoryManager.getInstance();
            this.checkInterval = checkInterval;
            Thread thread = new IThread(this, "Memory Check");
            thread.setDaemon(true);
            int priority = thread.getPriority();
            // The priority is lowered one step below the creator's unless it is already at the
            // minimum. A RuntimeException from setPriority is only logged, and the thread then
            // starts at the inherited priority.
            if (priority > Thread.MIN_PRIORITY) {
                try {
                    thread.setPriority(priority - 1);
                } catch (RuntimeException rte) {
                    if (Debug.ex)
                        Debug.ex(rte);
                }
            }
            thread.start();
        }
    }

    public StormBase() {
        // Each default-constructed instance gets its own fresh Session.
        this(new Session());
    }

    /**
     * The memory check starts first. One DefaultFactory then serves as both pilot factory and
     * class-loader factory, and a PseudoHistoryManager is installed.
     */
    public StormBase(Session session) {
        this.session = session;
        startMemoryCheck();
        DefaultFactory factory = new DefaultFactory();
        factory.loadDefaultResources();
        pilotFactory = factory;
        urlClassLoaderFactory = factory;
        setHistoryManager(new PseudoHistoryManager(this));
        // A null viewport name registers the history manager as a global listener, so it receives
        // the messages of every viewport; setHistoryManager must come first because this reads the
        // field.
        addPropertyChangeListener(getHistoryManager(), null);
    }

    public final Session getSession() {
        return session;
    }

    private void startMemoryCheck() {
        // The period is in milliseconds. For example, "5000" checks every five seconds. A missing,
        // non-numeric, zero or negative value leaves the checker off.
        String checkPeriod = Defs.sysProperty("ice.browser.memoryCheck.period");
        if (checkPeriod != null) {
            long checkPeriodMillis = 0;
            try {
                // A parse failure is logged and leaves checkPeriodMillis at 0, which disables the
                // check.
                checkPeriodMillis = Long.parseLong(checkPeriod);
            } catch (RuntimeException rte) {
                if (Debug.ex)
                    Debug.ex(rte);
            }
            if (checkPeriodMillis > 0)
                memoryCheck = new MemoryCheck(checkPeriodMillis);
        }
    }

    void onLowMemory() {
        // A copy: other threads may close top viewports meanwhile.
        Vector topViewports = (Vector) this.topViewports.clone();
        for (int i = topViewports.size(); i-- != 0; ) {
            Viewport viewport = (Viewport) topViewports.elementAt(i);
            onLowMemoryViewport(viewport);
        }
    }

    private void onLowMemoryViewport(Viewport viewport) {
        // Children are handled before their parent, so pilots of inner viewports are told of low
        // memory before the enclosing one.
        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling())
            onLowMemoryViewport(child);
        Pilot pilot = viewport.getPilot();
        if (pilot != null)
            pilot.onLowMemory();
    }

    public final void setHistoryManager(HistoryManager historyManager) {
        // Every navigation method, fragment navigation and do_render_content read this, so it must
        // not be null when content is loaded.
        this.historyManager = historyManager;
    }


    public final HistoryManager getHistoryManager() {
        return historyManager;
    }

    public final ScripterFactory getScripterFactory() {
        // The pilot factory doubles as the scripter factory, so setPilotFactory also changes what
        // this returns.
        return getPilotFactory();
    }

    public final void setPilotFactory(PilotFactory pilotFactory) {
        this.pilotFactory = pilotFactory;
    }

    public final PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public final void setURLClassLoaderFactory(URLClassLoaderFactory loaderFactory) {
        this.urlClassLoaderFactory = loaderFactory;
    }

    public final URLClassLoaderFactory getURLClassLoaderFactory() {
        return urlClassLoaderFactory;
    }

    public final void setComponentToolkitName(String toolkitName) {
        // Passed to each new pilot's init in startPilot. The value "none" lets configureViewport
        // accept a viewport whose callback returns no container.
        this.toolkitName = toolkitName;
    }

    public final String getComponentToolkitName() {
        return toolkitName;
    }

    public final void setContainer(Container container, String toolkitName) {
        // Container mode and viewport-callback mode exclude each other, and a container can be set
        // only once; later calls do nothing.
        if (viewportCallback != null || this.container != null)
            return;

        this.container = container;
        // Builds the single top viewport for the container; configureViewport refuses it if a top
        // viewport already exists.
        configureViewport(new Viewport(this, toolkitName));
    }

    public final Container getContainer(Container container) {
        return this.container;
    }

    public final void setCallback(StormCallback stormCallback) {
        // The wrapper's registerWith does the registration; getCallback unwraps it again.
        CallbackAdapter.OldCallbackWrap oldCallbackWrap = new CallbackAdapter.OldCallbackWrap(stormCallback);
        oldCallbackWrap.registerWith(this);
    }

    public final StormCallback getCallback() {
        // Yields the wrapped legacy callback only when the current viewport callback is an
        // adapter; otherwise it returns null.
        return viewportCallback instanceof CallbackAdapter ?
                ((CallbackAdapter.OldCallbackWrap) viewportCallback).oldCallback : null;
    }

    public final ViewportCallback getViewportCallback() {
        return viewportCallback;
    }

    public final void setViewportCallback(ViewportCallback viewportCallback) {
        // Ignored once a container has been set. The callback's init runs immediately after the
        // field is assigned, so it sees this instance fully usable.
        if (container != null)
            return;

        this.viewportCallback = viewportCallback;
        this.viewportCallback.init(this);
    }

    public final ScripterCallback getScripterCallback() {
        return scripterCallback;
    }

    public final void setScripterCallback(ScripterCallback scripterCallback) {
        this.scripterCallback = scripterCallback;
    }

    public void setActiveViewport(Viewport viewport) {
        // configureViewport, closeViewport and dispose reset this to null.
        activeViewport = viewport;
    }

    public Viewport getActiveViewport() {
        return activeViewport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener, String viewportName) {
        // A null name adds a global listener that hears messages from every viewport. A name
        // attaches the listener to that viewport, which then hears messages from it and its
        // descendants; an unknown name is silently ignored.
        if (viewportName == null) {
            synchronized (lock) {
                // Listeners.add returns the holder that is stored back into the field, so the
                // read-modify-write is done under the lock; sendViewportMessage reads the field
                // without locking.
                propertyListeners = Listeners.add(propertyListeners, listener);
            }
        } else {
            Viewport viewport = findViewportByName(viewportName);
            if (viewport != null)
                viewport.addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener, String viewportName) {
        if (viewportName == null) {
            synchronized (lock) {
                // Mirrors addPropertyChangeListener: the returned holder replaces the old one
                // under the lock, and an unknown viewport name is ignored.
                propertyListeners = Listeners.remove(propertyListeners, listener);
            }
        } else {
            Viewport viewport = findViewportByName(viewportName);
            if (viewport != null)
                viewport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Delivery order is the viewport callback first, then the listeners of the viewport, each
     * ancestor up to the top, and finally the global list. For a frame F inside top viewport T,
     * F's listeners run, then T's, then the global ones. The result is true only if nothing
     * failed, and do_render_content aborts a load when the "request" message returns false.
     */
    boolean sendViewportMessage(Viewport viewport, String type, Object loader, Object value) {
        if (viewport == null)
            Debug.bug();

        if (traceViewportMessages && Debug.trace)
            Debug.trace(viewport + ", " + type + ", " + loader + ", " + value);

        if (viewportCallback != null) {
            try {
                // If the callback throws a RuntimeException or runs out of memory, the method
                // returns false at once and no listener is notified.
                viewportCallback.processViewportMessage(viewport, type, loader, value);
            } catch (OutOfMemoryError ooe) {
                if (Debug.ex)
                    Debug.ex(ooe);
                return false;
            } catch (RuntimeException rte) {
                if (Debug.ex)
                    Debug.ex(rte);
                return false;
            }
        }

        boolean success = true;

        Viewport v = viewport;
        PropertyChangeEvent event = null;

        while (true) {
            // When v has walked past the top viewport it becomes null, the global list is used,
            // and the loop then ends.
            Object listeners = v == null ? propertyListeners : v.getPropertyListeners();
            if (listeners != null) {
                if (event == null)
                    event = new PropertyChangeEvent(viewport, type, loader, value);
                // The result is combined with &= so one failing level does not stop notification
                // of the levels above it.
                success &= notifyListeners(listeners, event);
            }
            if (v != null)
                v = v.getParent();
            else
                return success;
        }
    }

    /**
     * Walks the holder by index until Listeners.get returns null. A RuntimeException marks failure
     * but the remaining listeners still run, whereas an OutOfMemoryError returns false immediately
     * and skips them.
     */
    private static boolean notifyListeners(Object listeners, PropertyChangeEvent event) {
        if (listeners == null)
            Defs.badArg();
        boolean success = true;
        int i = 0;
        while (true) {
            PropertyChangeListener listener = (PropertyChangeListener) Listeners.get(listeners, i);
            if (listener == null)
                return success;
            try {
                listener.propertyChange(event);
            } catch (OutOfMemoryError ooe) {
                if (Debug.ex)
                    Debug.ex(ooe);
                return false;
            } catch (RuntimeException rte) {
                if (Debug.ex)
                    Debug.ex(rte);
                success = false;
            }
            i++;
        }
    }

    public boolean isMimeTypeEnabled(String mimeType) {
        // The disabled check looks up the first key that PilotInfo.keysOf derives from the type.
        // After that, the type is enabled only if some pilot info of the current factory supports
        // it; with no factory or no infos it counts as disabled.
        if (disabledMimeTypes.containsKey(PilotInfo.keysOf(mimeType)[0]))
            return false;

        PilotFactory factory = getPilotFactory();
        if (factory == null)
            return false;

        Enumeration infos = factory.getAllPilotInfos();
        if (infos == null)
            return false;

        boolean mimeTypeEnabled = false;
        while (infos.hasMoreElements()) {
            PilotInfo info = (PilotInfo) infos.nextElement();
            if (info.isSupportedContentType(mimeType)) {
                mimeTypeEnabled = true;
                break;
            }
        }

        return mimeTypeEnabled;
    }

    public void setMimeTypeEnabled(String mimeType, boolean enabled) {
        // The table is used as a set whose values equal the keys. Only a change of state alters
        // it, so repeated calls with the same flag do nothing.
        Object previous = disabledMimeTypes.get(mimeType);
        if (previous != null && enabled)
            disabledMimeTypes.remove(mimeType);
        else if (previous == null && !enabled)
            disabledMimeTypes.put(mimeType, mimeType);
    }

    public UrlMaster getUrlMaster() {
        // Looked up once from the session and cached for later calls.
        UrlMaster urlMaster = this.urlMaster;
        if (urlMaster == null) {
            urlMaster = UrlMaster.get(session);
            this.urlMaster = urlMaster;
        }
        return urlMaster;
    }

    // ------------------------------------------------------------------------------------
    // Content rendering
    // ------------------------------------------------------------------------------------

    public void renderContent(String url, String contentType, String viewportName) {
        // A null or "_blank" name, or a name not yet in use, leads findOrCreateViewport to create
        // or pick a viewport as described there.
        renderContent(url, contentType, findOrCreateViewport(viewportName));
    }

    public void renderContent(String url, String contentType, Viewport viewport) {
        if (viewport == null)
            Debug.bug();

        // The URL is resolved against the viewport's base URL before the scripter check, so
        // relative locations work in both branches.
        url = getUrlMaster().resolve(viewport.getBaseUrl(), url);
        Debug.trace(url + " in " + viewport);

        // If the part before the first colon names a known scripter, the URL is evaluated as code
        // in the viewport and no document is loaded or "ready" message sent.
        Scripter scripter = getScripterForCodeLocation(url);
        if (scripter != null) {
            scripter.evalCodeLocation(viewport, url);
        } else {
            synchronized (lock) {
                ContentLoader loader = new ContentLoader(url, contentType);
                loader.setReferer(viewport.getBaseUrl());
                // The fragment shortcut applies only to loads without post data; a post to the
                // same document still loads fully.
                if (tryFragmentNavigation(loader, viewport) && loader.getPostData() == null)
                    return;
                try {
                    // A RuntimeException while stopping is only logged, so the new load is still
                    // queued.
                    stopLoading(viewport.getName());
                } catch (RuntimeException rte) {
                    Debug.ex(rte);
                }
                // The load is queued on the viewport rather than run here; "ready" is sent after
                // the lock is released.
                viewport.queueRenderContent(loader);
            }
            sendViewportMessage(viewport, "viewport", null, "ready");
        }
    }

    /**
     * Returns true when the URL has a fragment, the viewport has a location, both agree once the
     * last '#' part is cut off, and the viewport has a pilot. It returns true even when the pilot
     * has no such reference, so nothing is loaded or scrolled. For example, a location ending
     * "/doc#a" and a target ending "/doc#b" both reduce to ".../doc", and the pilot is asked for
     * "b".
     */
    private boolean tryFragmentNavigation(ContentLoader loader, Viewport viewport) {
        // check for possible intra-document navigation
        URL url = loader.getURL();
        if (url != null)
            if (url.getRef() != null) {
                // URL points to a fragment in the current document
                String location = viewport.getLocation();
                if (location != null) {
                    // lastIndexOf removes only the text after the final '#'.
                    int hashIndex = location.lastIndexOf('#');
                    if (hashIndex >= 0)
                        location = location.substring(0, hashIndex);
                    String refLocation = url.toExternalForm();
                    hashIndex = refLocation.lastIndexOf('#');
                    if (hashIndex >= 0)
                        refLocation = refLocation.substring(0, hashIndex);
                    if (location.equals(refLocation)) {
                        Pilot pilot = viewport.getPilot();
                        if (pilot != null) {
                            String ref = url.getRef();
                            if (pilot.refExists(ref)) {
                                try {
                                    // History is told before the jump. A RuntimeException from
                                    // either call is only logged, and true is still returned so
                                    // the caller skips the full load.
                                    getHistoryManager().goingSomewhere(loader, viewport.getId());
                                    pilot.gotoRef(ref);
                                } catch (RuntimeException rte) {
                                    Debug.ex(rte);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        return false;
    }

    public void renderContent(ContentLoader loader, String viewportName) {
        Viewport viewport = findOrCreateViewport(viewportName);
        // A missing viewport is only traced; nothing is loaded.
        if (viewport == null) {
            if (Debug.trace)
                Debug.trace("Failed: no view for " + viewportName);
        } else {
            renderViewportContent(loader, viewport);
        }
    }

    /**
     * Like renderContent without URL resolution or scripter dispatch: stops loads in the viewport
     * and its descendants, then queues the loader unless the fragment shortcut handled it.
     */
    public void renderViewportContent(ContentLoader loader, Viewport viewport) {
        Debug.trace("loader=" + loader + " view=" + viewport);
        synchronized (lock) {
            if (tryFragmentNavigation(loader, viewport) && loader.getPostData() == null)
                return;
            stopViewportLoading(viewport);
            viewport.queueRenderContent(loader);
        }
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    public void renderContentFully(ContentLoader loader, String viewportName) {
        Viewport viewport = findOrCreateViewport(viewportName);
        if (viewport == null) {
            Debug.trace("Failed: no viewport for " + viewportName + " to render " + loader);
        } else {
            renderViewportContentFully(loader, viewport);
        }
    }

    public void renderVieportContentFully(ContentLoader loader, Viewport viewport) {
        renderViewportContentFully(loader, viewport);
    }

    /**
     * Loads synchronously: do_render_content runs on the calling thread while holding the lock, so
     * connecting and parsing block every other caller of the lock until done.
     */
    public void renderViewportContentFully(ContentLoader loader, Viewport viewport) {
        Debug.trace("contentLoader=" + loader + ", viewport=" + viewport);
        synchronized (lock) {
            if (tryFragmentNavigation(loader, viewport) && loader.getPostData() == null)
                return;
            stopViewportLoading(viewport);
            do_render_content(loader, viewport);
        }
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    public void clearContent(String contentType, String viewportName) {
        // Clears to an empty document of contentType, with no fragment check. Running loads in the
        // viewport and its descendants are stopped first, and the null loader makes the pilot
        // depend on contentType alone.
        Viewport viewport = findOrCreateViewport(viewportName);
        if (viewport == null)
            return;

        if (Debug.trace)
            Debug.trace("contentType=" + contentType + " viewport=" + viewport);
        stopViewportLoading(viewport);
        do_clear_content(null, contentType, viewport);
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    public void clearVieportContent(String contentType, Viewport viewport) {
        clearViewportContent(contentType, viewport);
    }

    public void clearViewportContent(String contentType, Viewport viewport) {
        // Same steps as clearContent but for a viewport object the caller already holds.
        Debug.trace("contentType=" + contentType + ", viewport=" + viewport);
        stopViewportLoading(viewport);
        do_clear_content(null, contentType, viewport);
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    public Viewport newTopLevelViewport(String viewportName) {
        Viewport viewport = new Viewport(this, viewportName);
        // null means configureViewport refused it: container mode already has its top viewport, or
        // the callback returned no container.
        if (!configureViewport(viewport))
            viewport = null;
        return viewport;
    }

    /**
     * "_blank" acts like null. A null name creates a new top viewport unless container mode has
     * exactly one, which is reused. With no top viewports yet, the name is remembered as
     * initialViewportName and a viewport of that name is created. Otherwise the name is searched
     * in every tree, and if it is not found a new top viewport with that name is made.
     */
    private Viewport findOrCreateViewport(String viewportName) {
        if ("_blank".equals(viewportName))
            viewportName = null;

        Viewport viewport = null;
        synchronized (lock) {
            if (viewportName != null) {
                if (topViewports.size() == 0) {
                    // remember the viewport name after defaulted to the first viewport
                    viewportName = new String(viewportName);
                    initialViewportName = viewportName;
                } else
                    viewport = findViewportByName(viewportName);
            } else if (container != null && topViewports.size() == 1)
                viewport = (Viewport) topViewports.elementAt(0);
        }

        if (viewport == null)
            viewport = newTopLevelViewport(viewportName);

        return viewport;
    }

    /**
     * Prepares a viewport for new content: it returns at once if a stop is pending, runs
     * beforeUnload on every pilot in the subtree, and clears the content. It then either keeps the
     * current pilot when the factory says it supports the type, or removes it and starts a new
     * one. Window variables are removed before any new pilot starts.
     */
    void do_clear_content(ContentLoader loader, String contentType, Viewport viewport) {
        if (viewport.isStopRequested())
            return;

        synchronized (lock) {
            viewport.iterate(new ViewportUnloader());
        }

        // Set by the ice.storm.disable_pilot_reuse property; then the pilot is replaced on every
        // clear, even for the same type.
        if (pilotReuseDisabled) {
            synchronized (lock) {
                viewport.clearContent();
            }
            if (viewport.getPilot() != null)
                viewport.removePilot();
            synchronized (lock) {
                viewport.removeWindowVariables();
            }
            startPilot(loader, contentType, viewport);
        } else {
            synchronized (lock) {
                viewport.clearContent();
            }
            // When reuse is allowed and the pilot fits, the loader's own content type overrides
            // the contentType argument.
            Pilot pilot = viewport.getPilot();
            if (pilot != null)
                if (!getPilotFactory().isContentTypeSupported(pilot, loader, contentType))
                    if (viewport.isStopRequested()) {
                        // A stop during the pilot swap leaves the old pilot and window variables
                        // in place.
                        return;
                    } else {
                        viewport.removePilot();
                        pilot = null;
                    }
                else {
                    if (loader != null)
                        contentType = loader.getContentType();
                    // The location is reset here; do_render_content sets it again from the loader
                    // once the clear returns.
                    viewport.setLocationUrl(null);
                    pilot.clear(contentType);
                }
            synchronized (lock) {
                viewport.removeWindowVariables();
            }
            if (pilot == null)
                startPilot(loader, contentType, viewport);
        }
    }

    /**
     * Reports "begin", then "end" or "error". A disabled type gets the pilot for
     * "application/disabled"; otherwise the factory picks by loader when there is one, taking the
     * type from the loader, or by contentType. If a stop is pending after creation, the pilot is
     * dropped and no "end" is sent.
     */
    private void startPilot(ContentLoader loader, String contentType, Viewport viewport) {
        sendViewportMessage(viewport, "pilotLoading", null, "begin");
        Pilot pilot;
        if (disabledMimeTypes.containsKey(PilotInfo.keysOf(contentType)[0]))
            pilot = getPilotFactory().createPilot("application/disabled");
        else if (loader != null) {
            pilot = getPilotFactory().createPilot(loader);
            contentType = loader.getContentType();
        } else
            pilot = getPilotFactory().createPilot(contentType);

        if (pilot == null) {
            sendViewportMessage(viewport, "pilotLoading", null, "error");
            return;
        }
        if (viewport.isStopRequested())
            return;
        // The pilot is wired to this instance and its viewport before init, installed, and then
        // cleared to the content type.
        pilot.base = this;
        pilot.viewport = viewport;
        pilot.init(toolkitName);
        viewport.setPilot(pilot);
        viewport.setLocationUrl(null);
        pilot.clear(contentType);
        sendViewportMessage(viewport, "pilotLoading", null, "end");
    }

    /**
     * Message sequence: "request" (any failure aborts), "connect", then "begin", and finally "end"
     * or "error". Stop checks between stages make a stop take effect at the next checkpoint and
     * return quietly without "error". Content of type "application/external" ends after
     * connecting, with no pilot involved.
     */
    void do_render_content(ContentLoader loader, Viewport viewport) {
        if (!sendViewportMessage(viewport, "contentLoading", loader, "request"))
            return;

        sendViewportMessage(viewport, "contentLoading", loader, "connect");
        // make() runs only when the loader has no reply and no content type yet, so a loader
        // prepared earlier is not fetched again.
        if (!loader.hasReply()) {
            if (loader.getContentType() == null)
                loader.make();
        }

        // Holds any failure from connecting; when set, clearing and parsing are skipped and only
        // "error" is sent.
        IOException exception = loader.getException();
        if (exception == null) {
            if (loader.getContentType().equals("application/external"))
                return;
            if (viewport.isStopRequested())
                return;
            do_clear_content(loader, loader.getContentType(), viewport);
            viewport.setLocationUrl(loader.getLocation());
            if (viewport.isStopRequested())
                return;
            Pilot pilot = viewport.getPilot();
            // No pilot could be started for the type; "pilotLoading" "error" has told so.
            if (pilot == null)
                return;
            getHistoryManager().goingSomewhere(loader, viewport.getId());
            if (viewport.isStopRequested())
                return;
            sendViewportMessage(viewport, "contentLoading", loader, "begin");
            // A load judged duplicate skips parsing, but "end" is still sent and parsingDone still
            // called.
            if (!isDuplicateLoad(viewport, loader)) {
                try {
                    pilot.parse(loader);
                } catch (IOException ioe) {
                    if (Debug.ex)
                        Debug.ex(ioe);
                    exception = ioe;
                    // The parse failure is stored on the loader as well, so later readers of the
                    // loader see why it failed.
                    loader.setException(ioe);
                }
            }
            if (viewport.isStopRequested())
                return;

            if (exception == null) {
                sendViewportMessage(viewport, "contentLoading", loader, "end");
                pilot.parsingDone();
            }
        }

        if (exception != null) {
            if (Debug.trace)
                Debug.trace("Failed to load: " + loader);
            sendViewportMessage(viewport, "contentLoading", loader, "error");
        }
    }

    /**
     * Counts ancestors showing the same location and stops at the second match. There the shared
     * timestamp decides: the first event, or one more than 2000 ms after the last, returns false;
     * a closer one returns true. Each event refreshes the stamp. For events at 0, 1500 and 4000 ms
     * the results are false, true and false.
     */
    private final boolean isDuplicateLoad(Viewport viewport, ContentLoader loader) {
        String location = loader.getLocation();
        if (location == null)
            return false;

        int totalOccurences = 0;

        for (Viewport parent = viewport.getParent(); parent != null; parent = parent.getParent()) {
            String parentLocation = parent.getLocation();
            if (parentLocation != null && location.equals(parentLocation))
                if (++totalOccurences > 1)
                    synchronized (lastAppendTimes) {
                        if (lastAppendTimes[0] == 0L) {
                            lastAppendTimes[0] = System.currentTimeMillis();
                            return false;
                        }

                        if (System.currentTimeMillis() - lastAppendTimes[0] > 2000L) {
                            lastAppendTimes[0] = System.currentTimeMillis();
                            return false;
                        }

                        lastAppendTimes[0] = System.currentTimeMillis();
                        return true;
                    }
        }

        return false;
    }

    // ------------------------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------------------------

    public void reload(String viewportName) {
        // Navigation is delegated by viewport name to the history manager.
        getHistoryManager().reload(viewportName);
    }

    public void goBack(String viewportName) {
        getHistoryManager().goBack(viewportName);
    }

    public boolean canGoBack(String viewportName) {
        return getHistoryManager().canGoBack(viewportName);
    }

    public void goForward(String viewportName) {
        getHistoryManager().goForward(viewportName);
    }

    public boolean canGoForward(String viewportName) {
        return getHistoryManager().canGoForward(viewportName);
    }

    // ------------------------------------------------------------------------------------
    // MISC
    // ------------------------------------------------------------------------------------

    public boolean configureViewport(Viewport viewport, String viewportName) {
        return configureViewport(viewport);
    }

    /**
     * Callback mode adds the viewport to the top list, then asks the callback for its container
     * inside a privileged block. A null container removes it again and returns false unless the
     * toolkit is "none". Container mode accepts only the first top viewport. With neither mode
     * set, nothing is registered but true is returned.
     */
    public boolean configureViewport(Viewport viewport) {
        synchronized (lock) {
            activeViewport = null;
        }
        if (viewportCallback != null) {
            synchronized (lock) {
                topViewports.addElement(viewport);
            }
            Container tlc = (Container) SecurityKit.doPrivileged(CallbackAdapter.box_createTopLevelContainer(viewportCallback, viewport));
            if (tlc == null && !"none".equalsIgnoreCase(toolkitName)) {
                if (Debug.trace)
                    Debug.trace("Failed to create AWT container for " + viewport);
                synchronized (lock) {
                    topViewports.removeElement(viewport);
                }
                return false;
            }

            // Trace-only check that reports when another top viewport already uses the container
            // just returned.
            if (Debug.trace) {
                Viewport check = null;
                synchronized (lock) {
                    Vector topViewports = this.topViewports;
                    for (int i = topViewports.size(); i-- != 0; ) {
                        Viewport v = (Viewport) topViewports.elementAt(i);
                        if (viewport != v && v.getContainer() == tlc) {
                            check = v;
                            break;
                        }
                    }
                }
                if (check != null)
                    Debug.trace("ERROR: got same AWT container for " + check + " and " + viewport);
            }

            viewport.setContainer(tlc);
            // Only a real container gets the layout manager that sizes it to the viewport.
            if (tlc != null)
                tlc.setLayout(new ViewportLayoutManager(viewport));

        } else if (container != null) {
            if (topViewports.size() > 0)
                return false;

            viewport.setContainer(container);
            if (container != null)
                container.setLayout(new ViewportLayoutManager(viewport));

            synchronized (lock) {
                topViewports.addElement(viewport);
            }
        }
        return true;
    }


    /**
     * Searches each top viewport's tree in list order; the first match wins, and null means none.
     */
    public Viewport findViewportByName(String viewportName) {
        synchronized (lock) {
            Viewport viewport = null;
            for (int i = 0; i < topViewports.size() && viewport == null; i++) {
                Viewport v = (Viewport) topViewports.elementAt(i);
                viewport = v.findViewportByName(viewportName);
            }
            return viewport;
        }
    }

    /**
     * Appends each pilot that is an instance of pilotClass, visiting a viewport before its
     * children. Viewports without a pilot are skipped because isInstance(null) is false.
     */
    void getAllPilotInstances(Class pilotClass, Vector out) {
        synchronized (lock) {
            for (int i = 0; i != topViewports.size(); ++i)
                collectPilots((Viewport) topViewports.elementAt(i), pilotClass, out);
        }
    }

    private void collectPilots(Viewport viewport, Class pilotClass, Vector out) {
        Pilot pilot = viewport.getPilot();
        if (pilotClass.isInstance(pilot))
            out.addElement(pilot);
        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling())
            collectPilots(child, pilotClass, out);
    }

    /**
     * Compares by identity, not equals.
     */
    private boolean containsViewport(Viewport viewport) {
        synchronized (lock) {
            for (int i = 0, e = topViewports.size(); i != e; i++)
                if (viewport == topViewports.elementAt(i))
                    return true;
            return false;
        }
    }

    /**
     * A viewport counts as known only while its top ancestor is still registered; closeViewport
     * removes that ancestor, so its whole subtree becomes unknown.
     */
    boolean isKnownViewport(Viewport viewport) {
        Viewport topParent = viewport.getTopParent();
        return containsViewport(topParent);
    }

    /**
     * Same search as findViewportByName, but matching history ids.
     */
    Viewport findViewportByHistoryId(String id) {
        synchronized (lock) {
            Viewport viewport = null;
            for (int i = 0; i < topViewports.size() && viewport == null; i++) {
                Viewport v = (Viewport) topViewports.elementAt(i);
                viewport = v.findViewportByHistoryId(id);
            }
            return viewport;
        }
    }

    /**
     * Appends every top viewport and its subtree to the caller's vector without clearing it first.
     */
    public void getAllViewports(Vector viewports) {
        synchronized (lock) {
            for (int i = 0, e = topViewports.size(); i != e; ++i)
                ((Viewport) topViewports.elementAt(i)).getViewAndAllChildren(viewports);
        }
    }

    /**
     * Only top viewports match, by id or by name. The entry is removed under the lock, then the
     * viewport is stopped and disposed outside it, and finally the callback disposes its
     * container.
     */
    public void closeViewport(String viewportNameOrId) {
        Viewport viewport = null;
        synchronized (lock) {
            activeViewport = null;
            int i = 0;
            for (; i < topViewports.size(); i++) {
                Viewport v = (Viewport) topViewports.elementAt(i);
                if (v.getId().equals(viewportNameOrId) || viewportNameOrId.equals(v.getName())) {
                    viewport = v;
                    break;
                }
            }

            if (viewport == null) {
                if (Debug.trace)
                    Debug.trace("No top view: " + viewportNameOrId);
                return;
            }

            topViewports.removeElementAt(i);
        }

        if (Debug.trace)
            Debug.trace("view=" + viewport);

        viewport.stopLoading();
        viewport.dispose();

        if (viewportCallback != null)
            viewportCallback.disposeTopLevelContainer(viewport);
    }

    public String getViewportState(String viewportName) {
        Viewport viewport = findViewportByName(viewportName);
        if (viewport == null)
            return null;
        // Returns the viewport's raw state string, or null when no viewport has that name.
        return viewport.stateString;
    }

    public void stopLoading(String viewportName) {
        Viewport viewport = findViewportByName(viewportName);
        if (viewport != null)
            stopViewportLoading(viewport);
    }

    public void stopViewportLoading(Viewport viewport) {
        // "stop" is reported outside the lock before the viewports are actually stopped.
        sendViewportMessage(viewport, "contentLoading", null, "stop");
        synchronized (lock) {
            process_stop_loading(viewport);
        }
    }

    /**
     * Stops the viewport before its children, recursing through the subtree; the caller holds the
     * lock.
     */
    void process_stop_loading(Viewport viewport) {
        viewport.stopLoading();

        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling())
            process_stop_loading(child);
    }

    /**
     * Teardown order: scripters, then every top viewport under the lock, then the event executor,
     * then the memory-check flag, and last the session's resources. The memory thread ends after
     * its current sleep.
     */
    public void dispose() {
        // dispose scripters
        for (Enumeration e = scripters.elements(); e.hasMoreElements(); )
            ((Scripter) e.nextElement()).dispose();
        scripters.clear();

        // dispose windows/pilots
        synchronized (lock) {
            activeViewport = null;
            for (Enumeration e = topViewports.elements(); e.hasMoreElements(); )
                ((Viewport) e.nextElement()).dispose();
            topViewports.removeAllElements();
            initialViewportName = null;
        }

        // dispose AWT executor
        TimedAWTExecutor eventsExecutor = awtExecutor;
        if (eventsExecutor != null)
            eventsExecutor.shutdown();

        // end the memory check thread
        if (memoryCheck != null)
            memoryCheck.shouldStop = true;

        session.disposeResources();
    }

    public static void unload() {
    }

    /**
     * Suspends all cached scripters and the pilots of top viewports only; pilots in child
     * viewports are not visited here.
     */
    public void suspend() {
        for (Enumeration e = scripters.elements(); e.hasMoreElements(); )
            ((Scripter) e.nextElement()).suspend();
        for (Enumeration e = topViewports.elements(); e.hasMoreElements(); ) {
            Pilot pilot = ((Viewport) e.nextElement()).getPilot();
            if (pilot != null)
                pilot.suspend();
        }
    }

    /**
     * Mirrors suspend: scripters and top-viewport pilots only.
     */
    public void resume() {
        for (Enumeration e = scripters.elements(); e.hasMoreElements(); )
            ((Scripter) e.nextElement()).resume();
        for (Enumeration e = topViewports.elements(); e.hasMoreElements(); ) {
            Pilot pilot = ((Viewport) e.nextElement()).getPilot();
            if (pilot != null)
                pilot.resume();
        }
    }

    public Scripter getScripterForCodeLocation(String location) {
        // The text before the first colon is the scripter id: "javascript:go()" gives
        // "javascript". No colon, or a colon at index 0, yields null.
        int index = location.indexOf(':');
        if (index > 0) {
            String scriptId = location.substring(0, index);
            return getScripter(scriptId);
        }
        return null;
    }

    /**
     * One scripter per ScripterInfo is created lazily and cached. An unknown id or a null result
     * from the factory returns null and caches nothing. init runs after caching, still under the
     * lock.
     */
    public Scripter getScripter(String scripterId) {
        synchronized (lock) {
            ScripterInfo scripterInfo = getPilotFactory().getScripterInfo(scripterId);
            if (scripterInfo == null)
                return null;
            Scripter scripter = (Scripter) scripters.get(scripterInfo);
            if (scripter != null)
                return scripter;
            scripter = getPilotFactory().createScripter(scripterId);
            if (scripter == null)
                return null;
            scripters.put(scripterInfo, scripter);
            scripter.init(this);
            return scripter;
        }
    }

    /**
     * Disables every scripter info, disposes and forgets the cached scripters, then clears window
     * objects in every viewport tree, all under the lock.
     */
    public void unloadAllScripters() {
        synchronized (lock) {
            for (Enumeration e = getPilotFactory().getAllScripterInfos(); e.hasMoreElements(); )
                ((ScripterInfo) e.nextElement()).setEnabled(false);
            for (Enumeration e = scripters.elements(); e.hasMoreElements(); )
                ((Scripter) e.nextElement()).dispose();
            scripters.clear();
            Vector topViewports = this.topViewports;
            for (int i = topViewports.size(); i-- != 0; )
                clearWindowObjects((Viewport) topViewports.elementAt(i));
        }
    }

    private void clearWindowObjects(Viewport view) {
        // Clears the parent before recursing into its children.
        view.clearWindowObj();
        for (Viewport inner = view.getFirstChild(); inner != null; inner = inner.getNextSibling())
            clearWindowObjects(inner);
    }

    /**
     * Double-checked lazy creation on the volatile field, synchronized on this rather than the
     * lock, so exactly one executor is kept.
     */
    private TimedAWTExecutor awtExecutor() {
        TimedAWTExecutor eventsExecutor = awtExecutor;
        if (eventsExecutor == null)
            synchronized (this) {
                eventsExecutor = awtExecutor;
                if (eventsExecutor == null) {
                    eventsExecutor = new TimedAWTExecutor();
                    awtExecutor = eventsExecutor;
                }
            }
        return eventsExecutor;
    }

    /**
     * Waits up to the timeout; interruption and exceptions thrown by the task are only logged, so
     * the caller cannot tell whether the task finished.
     */
    public void runOnEventThreadAndWait(Runnable task, long timeoutMillis) {
        try {
            awtExecutor().invokeAndWait(task, timeoutMillis);
        } catch (InterruptedException ie) {
            Debug.ex(ie);
        } catch (InvocationTargetException ite) {
            Debug.ex(ite);
        }
    }

    public void runOnEventThreadLater(Runnable task, long timeoutMillis) {
        // Queues the task without waiting; the executor is created on first use.
        awtExecutor().invokeLater(task, timeoutMillis);
    }

    public boolean isEventThread() {
        return awtExecutor().isEventThread();
    }

    // data members
    private final Object lock = new Object();
    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private URLClassLoaderFactory urlClassLoaderFactory;
    /**
     * Default toolkit name passed to pilots; "none" allows viewports without containers.
     */
    private String toolkitName = "awt";
    private Container container;
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * Cached scripters keyed by their ScripterInfo, filled by getScripter.
     */
    private Hashtable scripters = new Hashtable();
    /**
     * Top-level viewports in the order they were configured; each is the root of a child-viewport
     * tree.
     */
    private Vector topViewports = new Vector();
    /**
     * The name of the first viewport.
     */
    String initialViewportName;
    private Viewport activeViewport;
    /**
     * Listener holder managed through Listeners; null while no global listener is registered.
     */
    private Object propertyListeners;
    /**
     * Set of disabled MIME types, stored as key mapped to itself.
     */
    private Hashtable disabledMimeTypes = new Hashtable();
    private volatile TimedAWTExecutor awtExecutor;
    private UrlMaster urlMaster;
    /**
     * One-element array serving as both the last duplicate-load time and its own monitor; 0 means
     * no time recorded yet.
     */
    private final long[] lastAppendTimes = new long[1];
    private MemoryCheck memoryCheck;
    /**
     * Fixed at construction: viewport messages are traced only when tracing and the property are
     * both on.
     */
    private final boolean traceViewportMessages = Debug.trace && Defs.booleanProperty("ice.storm.trace_viewport_messages");
    private Session session;

}
