package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Does the default actions of the events of the pilot's documents that no handler prevented.
 */
public interface DefaultEventHandler extends EventListener {
}
