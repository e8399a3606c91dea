package ice.pilots.html4;

import java.awt.Component;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * An INPUT element. Its value and checked state start from its attributes and then keep what
 * the user or a script set; a change reaches its painter as a DOMAttrModified.
 */
public class DInputElement extends DElement implements HTMLInputElement {

    private String value;
    private Boolean checked;

    DInputElement(DDocument doc, String name) {
        super(doc, DOM.INPUT, name);
    }

    public String getName() {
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
                        && getName().equals(other.getName()) && other.getForm() == getForm()
                        && other.getChecked()) {
                    other.setChecked(false);
                }
            }
        }
        doc.fireMutation(28, this, "checked", String.valueOf(on));
    }

    public HTMLFormElement getForm() {
        return DFormElement.of(this);
    }

    /** A control whose type changed starts again from its attributes. */
    void updateType() {
        value = null;
        checked = null;
    }

    /** The form's reset: the control shows its attributes again. */
    void reset() {
        checked = null;
        setValue(null);
    }

// HTMLInputElement.

    public String getDefaultValue() {
        return getAttribute(114);
    }

    public void setDefaultValue(String defaultValue) {
        setAttribute(114, defaultValue);
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    /** Gives the keyboard focus to the control; its focus event follows. */
    public void focus() {
        ObjectPainter op = doc.pilot.objectPool.getNodePainter(this);
        if (op instanceof Component) {
            ((Component) op).requestFocus();
        }
    }

    public boolean getDefaultChecked() { throw DOM.notSupported(); }
    public void setDefaultChecked(boolean defaultChecked) { throw DOM.notSupported(); }
    public String getAccept() { throw DOM.notSupported(); }
    public void setAccept(String accept) { throw DOM.notSupported(); }
    public String getAccessKey() { throw DOM.notSupported(); }
    public void setAccessKey(String accessKey) { throw DOM.notSupported(); }
    public String getAlign() { throw DOM.notSupported(); }
    public void setAlign(String align) { throw DOM.notSupported(); }
    public String getAlt() { throw DOM.notSupported(); }
    public void setAlt(String alt) { throw DOM.notSupported(); }
    public boolean getDisabled() { throw DOM.notSupported(); }
    public void setDisabled(boolean disabled) { throw DOM.notSupported(); }
    public int getMaxLength() { throw DOM.notSupported(); }
    public void setMaxLength(int maxLength) { throw DOM.notSupported(); }
    public boolean getReadOnly() { throw DOM.notSupported(); }
    public void setReadOnly(boolean readOnly) { throw DOM.notSupported(); }
    public String getSize() { throw DOM.notSupported(); }
    public void setSize(String size) { throw DOM.notSupported(); }
    public String getSrc() { throw DOM.notSupported(); }
    public void setSrc(String src) { throw DOM.notSupported(); }
    public int getTabIndex() { throw DOM.notSupported(); }
    public void setTabIndex(int tabIndex) { throw DOM.notSupported(); }
    public String getUseMap() { throw DOM.notSupported(); }
    public void setUseMap(String useMap) { throw DOM.notSupported(); }
    public void blur() { throw DOM.notSupported(); }
    public void select() { throw DOM.notSupported(); }
    public void click() { throw DOM.notSupported(); }
}
