package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a list of locations for each viewport, with a current entry between the back and the
 * forward part. A new load drops the forward part. The pilot's snapshot and the locations of the
 * viewport's frames are taken into the current entry when the next load is requested; the
 * snapshot is given back when the entry is loaded again, and the frames are loaded again when
 * the page says its frames are ready ("viewport" "childrenReady").
 */
public class PseudoHistoryManager implements HistoryManager {

    /** One viewport's entries. */
    static class History {
        final Vector locations = new Vector();
        final Vector snapshots = new Vector();
        final Vector frames = new Vector();
        int current = -1;
    }

    private final StormBase base;
    /** Viewport id to History. */
    private final Hashtable histories = new Hashtable();

    public PseudoHistoryManager(StormBase base) {
        this.base = base;
    }

    private synchronized History history(String viewportId, boolean create) {
        History history = (History) histories.get(viewportId);
        if (history == null && create) {
            history = new History();
            histories.put(viewportId, history);
        }
        return history;
    }

    /** Entries loaded from history are in the list already. */
    public void goingSomewhere(ContentLoader loader, String viewportId) {
        if (loader.isFromHistory())
            return;
        History history = history(viewportId, true);
        synchronized (history) {
            int size = history.current + 1;
            history.locations.setSize(size);
            history.snapshots.setSize(size);
            history.frames.setSize(size);
            history.locations.addElement(loader.getLocation());
            history.snapshots.addElement(null);
            history.frames.addElement(null);
            history.current = size;
        }
    }

    private History history(String viewportName) {
        Viewport viewport = base.findViewportByName(viewportName);
        return viewport == null ? null : history(viewport.getId(), false);
    }

    public boolean canGoBack(String viewportName) {
        History history = history(viewportName);
        return history != null && history.current > 0;
    }

    public boolean canGoForward(String viewportName) {
        History history = history(viewportName);
        return history != null && history.current < history.locations.size() - 1;
    }

    public void goBack(String viewportName) {
        go(viewportName, -1);
    }

    public void goForward(String viewportName) {
        go(viewportName, 1);
    }

    public void reload(String viewportName) {
        go(viewportName, 0);
    }

    private void go(String viewportName, int step) {
        Viewport viewport = base.findViewportByName(viewportName);
        History history = viewport == null ? null : history(viewport.getId(), false);
        if (history == null)
            return;
        Pilot pilot = viewport.getPilot();
        ContentLoader loader;
        synchronized (history) {
            int index = history.current + step;
            if (index < 0 || index >= history.locations.size())
                return;
            if (pilot != null && pilot.getDocPane() != null)
                history.snapshots.setElementAt(pilot.getSnapshot(), history.current);
            history.frames.setElementAt(frameLocations(viewport), history.current);
            history.current = index;
            loader = new ContentLoader((String) history.locations.elementAt(index), null);
        }
        loader.fromHistory = true;
        base.renderViewportContent(loader, viewport);
    }

    /**
     * Takes the snapshot when a new load is requested (go takes it for a load from history), and
     * gives it back when an entry has loaded from history.
     */
    public void propertyChange(PropertyChangeEvent event) {
        Viewport viewport = (Viewport) event.getSource();
        if ("viewport".equals(event.getPropertyName()) && "childrenReady".equals(event.getNewValue()))
            loadFrames(viewport);
        if (!"contentLoading".equals(event.getPropertyName()))
            return;
        History history = history(viewport.getId(), false);
        Pilot pilot = viewport.getPilot();
        if (history == null || pilot == null)
            return;
        Object value = event.getNewValue();
        if (!"request".equals(value) && !"end".equals(value))
            return;
        boolean fromHistory = ((ContentLoader) event.getOldValue()).isFromHistory();
        synchronized (history) {
            if (history.current < 0)
                return;
            if ("request".equals(value) && !fromHistory) {
                // A pilot without a pane has no snapshot to give.
                if (pilot.getDocPane() != null)
                    history.snapshots.setElementAt(pilot.getSnapshot(), history.current);
                history.frames.setElementAt(frameLocations(viewport), history.current);
            } else if ("end".equals(value) && fromHistory) {
                Object snapshot = history.snapshots.elementAt(history.current);
                if (snapshot != null)
                    pilot.applySnapshot(snapshot);
            }
        }
    }

    private static String[] frameLocations(Viewport viewport) {
        Vector locations = new Vector();
        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling())
            locations.addElement(child.getLocation());
        String[] result = new String[locations.size()];
        locations.copyInto(result);
        return result;
    }

    /** The frames of a page loaded from history get the locations they had, in order. */
    private void loadFrames(Viewport viewport) {
        History history = history(viewport.getId(), false);
        if (history == null)
            return;
        String[] frames;
        // A page may say so more than once: the frames are loaded on the first.
        synchronized (history) {
            frames = history.current < 0 ? null : (String[]) history.frames.elementAt(history.current);
            if (frames != null)
                history.frames.setElementAt(null, history.current);
        }
        Viewport child = viewport.getFirstChild();
        for (int i = 0; frames != null && i < frames.length && child != null; i++, child = child.getNextSibling())
            if (frames[i] != null)
                base.renderViewportContent(new ContentLoader(frames[i], null), child);
    }
}
