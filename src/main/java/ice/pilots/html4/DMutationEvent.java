package ice.pilots.html4;

/**
 * A mutation event: a node inserted or removed, an attribute or a style changed.
 */
public class DMutationEvent extends DOMEvent {

    String attrName;
    String newValue;

    DMutationEvent(int typeId) {
        super(typeId);
    }

    String getAttrName() {
        return attrName;
    }

    String getNewValue() {
        return newValue;
    }
}
