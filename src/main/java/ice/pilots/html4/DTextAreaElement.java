package ice.pilots.html4;

/**
 * A TEXTAREA element. Its value starts as its text and then keeps what the user or a script
 * set; a change reaches its painter as a DOMAttrModified.
 */
public class DTextAreaElement extends DElement {

    private String value;

    DTextAreaElement(DDocument doc, String name) {
        super(doc, DOM.TEXTAREA, name);
    }

    String getName() {
        return getAttribute(63);
    }

    public String getValue() {
        return value != null ? value : getTextContent();
    }

    public void setValue(String v) {
        value = v;
        doc.fireMutation(28, this, "value", v);
    }
}
