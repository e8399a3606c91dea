package ice.storm;

import java.awt.Container;

/**
 * The host's side in callback mode: it gives each top viewport its container and hears every
 * viewport message before the listeners.
 */
public interface ViewportCallback {

    void init(StormBase base);

    /** The container for a new top viewport, or null when the host has none for it. */
    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);

    void processViewportMessage(Viewport viewport, String type, Object loader, Object value);
}
