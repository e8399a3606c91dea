package ice.pilots.html4;

import ice.storm.DynamicObject;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM Level 2 event. The type id indexes TYPES; HANDLERS gives the attribute id of the ON*
 * handler that runs for it.
 */
public class DOMEvent implements Event, DynamicObject {

    static final String[] TYPES = {null, "click", "dblclick", "mousedown", "mouseup",
        "mouseover", "mousemove", "mouseout", "keydown", "keypress", "keyup", "abort", "error",
        "load", "unload", "resize", "scroll", "select", "change", "submit", "reset", "focus",
        "blur", "DOMActivate", "DOMFocusOut", "DOMSubtreeModified", "DOMNodeInserted",
        "DOMNodeRemoved", "DOMAttrModified", "CSSModified", "DOMFocusIn"};

    static final int[] HANDLERS = {0, 71, 72, 78, 82, 81, 79, 80, 74, 75, 76, 120, 121,
        77, 86, 123, 122, 84, 70, 85, 83, 73, 69, 0, 0, 0, 0, 0, 0, 0, 0};

    // Bit masks by type id.
    private static final int NOT_BUBBLING = 1 << 13 | 1 << 14 | 1 << 21 | 1 << 22;
    private static final int CANCELABLE = 1 << 1 | 1 << 3 | 1 << 4 | 1 << 5 | 1 << 7
        | 1 << 8 | 1 << 9 | 1 << 10 | 1 << 19 | 1 << 23;

    int typeId;
    String type;
    DNode target;
    private DNode currentTarget;
    private short phase;
    private boolean bubbles;
    private boolean cancelable;
    private boolean stopped;
    private boolean prevented;
    /** Set when a handler replaced the document: the dispatch ends at once. */
    boolean cancel;
    /** Set when a control already did what the event asks. */
    boolean defaultDone;
    /** The AWT event this one stands for, if any. */
    Object systemEvent;
    private final long timeStamp = System.currentTimeMillis();

    DOMEvent(int typeId) {
        this.typeId = typeId;
        type = TYPES[typeId];
        bubbles = (NOT_BUBBLING & 1 << typeId) == 0;
        cancelable = (CANCELABLE & 1 << typeId) != 0;
    }

    static int typeIdOf(String type) {
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    public int getTypeId() {
        return typeId;
    }

    public Object getSystemEvent() {
        return systemEvent;
    }

    public void setDefaultDone() {
        defaultDone = true;
    }

    final void setPhase(short phase, DNode node) {
        this.phase = phase;
        currentTarget = node;
    }

    final boolean stopped() {
        return stopped || cancel;
    }

    final boolean prevented() {
        return prevented;
    }

    public String getType() {
        return type;
    }

    public EventTarget getTarget() {
        return target;
    }

    public EventTarget getCurrentTarget() {
        return currentTarget;
    }

    public short getEventPhase() {
        return phase;
    }

    public boolean getBubbles() {
        return bubbles;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void preventDefault() {
        if (cancelable) {
            prevented = true;
        }
    }

    /** Gives the event a type by name; a name outside TYPES gets type id 0. */
    public void initEvent(String eventType, boolean canBubble, boolean cancelableArg) {
        type = eventType;
        typeId = typeIdOf(eventType);
        bubbles = canBubble;
        cancelable = cancelableArg;
    }
}
