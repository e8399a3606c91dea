package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps what each viewport has shown; StormBase adds it as a global listener of the viewport
 * messages.
 */
public interface HistoryManager extends PropertyChangeListener {

    /** A load that is about to be shown in the viewport with that id. */
    void goingSomewhere(ContentLoader loader, String viewportId);

    boolean canGoBack(String viewportName);

    boolean canGoForward(String viewportName);

    void goBack(String viewportName);

    void goForward(String viewportName);

    void reload(String viewportName);
}
