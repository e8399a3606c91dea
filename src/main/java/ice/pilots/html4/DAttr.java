package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an element. Its value is a string, or a script handler an ON* slot was set to.
 */
public class DAttr extends DNode implements Attr {

    /** The attribute id (see DOM), 0 for a name outside the table. */
    final int id;
    final String name;
    Object value;
    private final DElement owner;

    DAttr(DDocument doc, DElement owner, int id, String name) {
        super(doc);
        this.owner = owner;
        this.id = id;
        this.name = name;
    }

    public String getNodeName() {
        return name;
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    public String getNodeValue() {
        return getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value == null ? null : value.toString();
    }

    public void setValue(String value) {
        owner.setAttr(id, name, value, true);
    }

    public boolean getSpecified() {
        return true;
    }

    public Element getOwnerElement() {
        return owner;
    }

    public boolean isId() {
        return id == 50;
    }

    public TypeInfo getSchemaTypeInfo() { throw DOM.notSupported(); }
}
