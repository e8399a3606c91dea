package ice.storm;

import ice.debug.Debug;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named place that shows one document through its pilot: a top viewport of a StormBase, or a
 * child of another viewport (a frame). Its loads run one after another on a thread of its own.
 */
public class Viewport {

    private static int lastId;

    private final StormBase base;
    private final String id;
    private final String name;
    private Viewport parent;
    private Viewport firstChild;
    private Viewport nextSibling;
    private Container container;
    /** The pilot's component, when it is in the container. */
    Component component;
    /** The pilot's component while the frames of its page stand in its place. */
    private Component removedComponent;
    private Pilot pilot;
    private Object propertyListeners;
    private final Hashtable properties = new Hashtable();
    private String location;
    private String baseUrl;
    private int documentId;
    private final Vector onloadBlockers = new Vector();
    private boolean frameArrayMember;
    private volatile Object windowObj;
    private final Vector queue = new Vector();
    private boolean loading;
    private volatile boolean stopRequested;
    /** How the last load went: "empty" before any, then "loading", "done", "error" or "stopped". */
    public String stateString = "empty";

    public Viewport(StormBase base, String name) {
        this.base = base;
        this.name = name;
        synchronized (Viewport.class) {
            id = String.valueOf(++lastId);
        }
    }

    public String getId() {
        return id;
    }

    /** Null for an unnamed viewport. */
    public String getName() {
        return name;
    }

    public Viewport getParent() {
        return parent;
    }

    public Viewport getTopParent() {
        Viewport top = this;
        while (top.parent != null)
            top = top.parent;
        return top;
    }

    public Viewport getFirstChild() {
        return firstChild;
    }

    public Viewport getNextSibling() {
        return nextSibling;
    }

    /** Appends child to the children. */
    public void addChild(Viewport child) {
        child.parent = this;
        if (firstChild == null) {
            firstChild = child;
        } else {
            Viewport last = firstChild;
            while (last.nextSibling != null)
                last = last.nextSibling;
            last.nextSibling = child;
        }
    }

    /** This viewport or a descendant whose name, or else id, is nameOrId. */
    public Viewport findViewportByName(String nameOrId) {
        if (nameOrId == null ? name == null : nameOrId.equals(name) || nameOrId.equals(id))
            return this;
        for (Viewport child = firstChild; child != null; child = child.nextSibling) {
            Viewport found = child.findViewportByName(nameOrId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The history manager knows viewports by their id. */
    Viewport findViewportByHistoryId(String historyId) {
        if (id.equals(historyId))
            return this;
        for (Viewport child = firstChild; child != null; child = child.nextSibling) {
            Viewport found = child.findViewportByHistoryId(historyId);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Adds this viewport, then its descendants, parents before children. */
    public void getViewAndAllChildren(Vector out) {
        out.addElement(this);
        for (Viewport child = firstChild; child != null; child = child.nextSibling)
            child.getViewAndAllChildren(out);
    }

    void iterate(ViewportVisitor visitor) {
        visitor.visit(this);
        for (Viewport child = firstChild; child != null; child = child.nextSibling)
            child.iterate(visitor);
    }

    /** Scripts run in the viewport of their document, so this is the viewport itself. */
    public Viewport getContextViewport() {
        return this;
    }

    /** Marks this viewport as one of its parent's frames (the window's frames array). */
    public void setFrameArrayMember() {
        frameArrayMember = true;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public Pilot getPilot() {
        return pilot;
    }

    /** The pilot's component, when it is in the container. */
    public Component getComponent() {
        return component;
    }

    /** Shows the pilot's component in the container. */
    void setPilot(Pilot pilot) {
        this.pilot = pilot;
        Component c = pilot.createComponent();
        Container container = this.container;
        if (c != null && container != null) {
            component = c;
            container.add(c);
            container.validate();
        }
    }

    /** Takes the pilot's component out of the container; the pilot stays. */
    public void removePilotComponent() {
        Component c = component;
        Container container = this.container;
        component = null;
        if (c != null && container != null) {
            removedComponent = c;
            container.remove(c);
            container.validate();
            container.repaint();
        }
    }

    /** Puts back the component that removePilotComponent took out. */
    public void restorePilotComponent() {
        Component c = removedComponent;
        Container container = this.container;
        removedComponent = null;
        if (c != null && container != null && component == null) {
            component = c;
            container.add(c);
            container.validate();
        }
    }

    void removePilot() {
        Pilot pilot = this.pilot;
        if (pilot != null) {
            removePilotComponent();
            removedComponent = null;
            this.pilot = null;
            pilot.dispose();
        }
    }

    Object getPropertyListeners() {
        return propertyListeners;
    }

    synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners = Listeners.add(propertyListeners, listener);
    }

    synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners = Listeners.remove(propertyListeners, listener);
    }

    /** Sets a property the pilot reads: "scrolling", "marginwidth", "marginheight" or "encoding". */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    Object getProperty(String name) {
        return properties.get(name);
    }

    public String getLocation() {
        return location;
    }

    /** Also drops the base URL that the document set. */
    public void setLocationUrl(String location) {
        this.location = location;
        baseUrl = null;
    }

    /** The URL relative links resolve against: the one the document set, else the location. */
    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : location;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Changes with each new document. */
    public int getDocumentId() {
        return documentId;
    }

    /**
     * The document's onload waits until the blocker is gone. The tag returned tells the document
     * it was added for.
     */
    public Object addOnloadBlocker(Object blocker) {
        onloadBlockers.addElement(blocker);
        return Integer.valueOf(documentId);
    }

    /**
     * Removes a blocker that addOnloadBlocker gave the tag. When it was the last one and the
     * load has ended, the load is done.
     */
    public void removeOnloadBlocker(Object blocker, Object tag) {
        Pilot pilot = this.pilot;
        if (tag.equals(Integer.valueOf(documentId)) && onloadBlockers.removeElement(blocker)
                && onloadBlockers.isEmpty() && "done".equals(stateString) && pilot != null)
            pilot.onLoadingDone();
    }

    /** 256 is the natural size. */
    public void setZoom(int zoom) {
        Pilot pilot = this.pilot;
        if (pilot != null)
            pilot.setZoom(zoom);
    }

    /** Makes ready for a new document: a new document id, and the child viewports closed. */
    void clearContent() {
        documentId++;
        onloadBlockers.removeAllElements();
        for (Viewport child = firstChild; child != null; child = child.nextSibling)
            child.dispose();
        firstChild = null;
    }

    /** The window object that the scripter made for scripts in this viewport, or null. */
    public Object getWindowObj() {
        return windowObj;
    }

    public void setWindowObj(Object windowObj) {
        this.windowObj = windowObj;
    }

    /** Drops the window object that scripts see; the scripter makes a new one when it is asked. */
    void clearWindowObj() {
        windowObj = null;
    }

    /** Drops the variables that scripts set on the window, with the window object that holds them. */
    void removeWindowVariables() {
        clearWindowObj();
    }

    /** Loads after the loads queued before, off the caller's thread. */
    void queueRenderContent(ContentLoader loader) {
        synchronized (queue) {
            queue.addElement(loader);
            if (loading)
                return;
            loading = true;
        }
        Thread thread = new IThread(new Runnable() {
            public void run() {
                renderQueue();
            }
        }, "Viewport " + id);
        thread.setDaemon(true);
        thread.start();
    }

    private void renderQueue() {
        while (true) {
            ContentLoader loader;
            synchronized (queue) {
                stopRequested = false;
                if (queue.isEmpty()) {
                    loading = false;
                    return;
                }
                loader = (ContentLoader) queue.elementAt(0);
                queue.removeElementAt(0);
                stateString = "loading";
            }
            boolean failed = false;
            try {
                base.do_render_content(loader, this);
            } catch (RuntimeException e) {
                // A failing pilot ends its load, not the loads queued after it.
                Debug.ex(e);
                failed = true;
            }
            stateString = stopRequested ? "stopped" : failed || loader.getException() != null ? "error" : "done";
            Pilot pilot = this.pilot;
            if ("done".equals(stateString) && pilot != null && onloadBlockers.isEmpty())
                pilot.onLoadingDone();
        }
    }

    /** Whether a load is queued or running. */
    public boolean isLoading() {
        synchronized (queue) {
            return loading;
        }
    }

    /** Whether the running load is asked to stop. */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /** Drops the queued loads and asks the running one to stop. */
    void stopLoading() {
        synchronized (queue) {
            queue.removeAllElements();
            if (loading)
                stopRequested = true;
        }
        Pilot pilot = this.pilot;
        if (pilot != null)
            pilot.stopLoading();
    }

    /** Stops, closes the child viewports and disposes the pilot. */
    void dispose() {
        stopLoading();
        clearContent();
        removePilot();
        propertyListeners = null;
        container = null;
    }
}
