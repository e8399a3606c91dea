package ice.storm;

import java.awt.Container;

/**
 * The old form of the host's callback, which names viewports by their id. StormBase.setCallback
 * adapts it to a ViewportCallback.
 */
public interface StormCallback {

    void init(StormBase base);

    Container createTopLevelContainer(String viewportId);

    void disposeTopLevelContainer(String viewportId);

    void viewportMessage(String viewportId, String type, Object loader, Object value);
}
