package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;

/**
 * The base of every pilot, the part that shows one kind of content in a viewport. StormBase sets
 * base and viewport before init, then calls createComponent (through Viewport.setPilot), clear,
 * parse and parsingDone for each document. The base pilot itself shows nothing: it serves the
 * disabled content types.
 */
public class Pilot {

    StormBase base;
    Viewport viewport;

    public void init(String toolkitName) {
    }

    /** The component that shows the content, or null. */
    public Component createComponent() {
        return null;
    }

    /** Makes ready for a new document of the type. */
    public void clear(String contentType) {
    }

    public void parse(ContentLoader loader) throws IOException {
    }

    public void parsingDone() {
    }

    /** The load has ended and no onload blocker is left. */
    public void onLoadingDone() {
    }

    public void beforeUnload() {
    }

    public void stopLoading() {
    }

    public void dispose() {
    }

    public boolean refExists(String ref) {
        return false;
    }

    public void gotoRef(String ref) {
    }

    public void onLowMemory() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    /** 256 is the natural size. */
    protected void setZoom(int zoom) {
    }

    /** Null for a pilot without a pane. */
    public DocPane getDocPane() {
        return null;
    }

    /** The state that is kept with the history entry of the document, or null. */
    public Object getSnapshot() {
        return null;
    }

    public void applySnapshot(Object snapshot) {
    }

    /** Null when the pilot cannot print. */
    public StormPrinter createPrinter() {
        return null;
    }

    public void updateFrameList() {
    }

    /** The document that scripts see, or null. */
    public DynamicObject getDocumentObject() {
        return null;
    }

    /** The value of the window's own property name, or null when it has none. */
    public Object getDynamicValueOnWindow(DynamicObject wrapper, String name, DynEnv cx) {
        return "document".equals(name) ? getDocumentObject() : null;
    }

    /** 1 when the window took the value, 2 when the scripter must not set it on the prototype, 0 when not handled. */
    public int setDynamicValueOnWindow(DynamicObject wrapper, String name, Object value, DynEnv cx) {
        return 0;
    }

    /** The result of the window's own method name, or null when it has none. */
    public Object execDynamicMethodOnWindow(DynamicObject wrapper, String name, Object[] params, DynEnv cx) {
        return null;
    }

    /** Sends a viewport message from the pilot's viewport. */
    public void firePropertyChange(String type, Object oldValue, Object newValue) {
        base.sendViewportMessage(viewport, type, oldValue, newValue);
    }

    public final StormBase getStorm() {
        return base;
    }

    public final Viewport getPilotViewport() {
        return viewport;
    }

    public UrlMaster getUrlMaster() {
        return base.getUrlMaster();
    }

    public Container getViewportContainer() {
        return viewport.getContainer();
    }

    public Object getViewportProperty(String name) {
        return viewport.getProperty(name);
    }
}
