package ice.pilots.html4;

/**
 * An INPUT element. Its value and checked state start from its attributes and then keep what
 * the user or a script set; a change reaches its painter as a DOMAttrModified.
 */
public class DInputElement extends DElement {

    private String value;
    private Boolean checked;

    DInputElement(DDocument doc, String name) {
        super(doc, DOM.INPUT, name);
    }

    String getName() {
        return getAttribute(63);
    }

    /** The type in lower case, "text" if none is given. */
    public String getType() {
        String type = getAttribute(111);
        return type == null ? "text" : type.toLowerCase();
    }

    public String getValue() {
        return value != null ? value : getAttribute(114);
    }

    public void setValue(String v) {
        value = v;
        doc.fireMutation(28, this, "value", v);
    }

    public boolean getChecked() {
        return checked != null ? checked.booleanValue() : hasAttribute(19);
    }

    /** Checking a radio button unchecks the others of its group in the same form. */
    public void setChecked(boolean on) {
        checked = Boolean.valueOf(on);
        if (on && "radio".equals(getType()) && getName() != null) {
            DNodeList inputs = doc.collect(DOM.INPUT);
            for (int i = 0; i < inputs.getLength(); i++) {
                DInputElement other = (DInputElement) inputs.item(i);
                if (other != this && "radio".equals(other.getType())
                        && getName().equals(other.getName()) && other.form() == form()
                        && other.getChecked()) {
                    other.setChecked(false);
                }
            }
        }
        doc.fireMutation(28, this, "checked", String.valueOf(on));
    }

    private DNode form() {
        DNode n = parent;
        while (n != null && n.tagId != DOM.FORM) {
            n = n.parent;
        }
        return n;
    }

    /** A control whose type changed starts again from its attributes. */
    void updateType() {
        value = null;
        checked = null;
    }
}
