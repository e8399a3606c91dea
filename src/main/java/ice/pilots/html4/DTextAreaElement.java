/*
 * Backs a form's multi-line text control: its value is a field that overrides the element's text
 * content until it is cleared, name and form come from the element's attributes and enclosing
 * form, and every other HTMLTextAreaElement member throws a not-supported error.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * A TEXTAREA element. Its value starts as its text and then keeps what the user or a script
 * set (a null value starts it again); a change reaches its painter as a DOMAttrModified.
 */
public class DTextAreaElement extends DElement implements HTMLTextAreaElement {

    /**
     * Null until setValue is called; while it is null, getValue reads the text content, so text
     * changes show through.
     */
    private String value;

    DTextAreaElement(DDocument doc, String name) {
        super(doc, DOM.TEXTAREA, name);
    }

    public String getName() {
        return getAttribute(63);
    }

    public String getValue() {
        // Setting null makes this fall back to getTextContent, so an empty string and null differ:
        // "" hides the text, while null shows it again.
        return value != null ? value : getTextContent();
    }

    public void setValue(String v) {
        value = v;
        // The mutation fires on every call, even when v equals the old value, and it carries v
        // itself, which may be null.
        doc.fireMutation(28, this, "value", v);
    }

// HTMLTextAreaElement.

    public void setName(String name) {
        // Writes the same attribute that getName reads.
        setAttribute(63, name);
    }

    public HTMLFormElement getForm() {
        return DFormElement.of(this);
    }

    public String getDefaultValue() { throw DOM.notSupported(); }
    public void setDefaultValue(String defaultValue) { throw DOM.notSupported(); }
    public String getAccessKey() { throw DOM.notSupported(); }
    public void setAccessKey(String accessKey) { throw DOM.notSupported(); }
    public int getCols() { throw DOM.notSupported(); }
    public void setCols(int cols) { throw DOM.notSupported(); }
    public boolean getDisabled() { throw DOM.notSupported(); }
    public void setDisabled(boolean disabled) { throw DOM.notSupported(); }
    public boolean getReadOnly() { throw DOM.notSupported(); }
    public void setReadOnly(boolean readOnly) { throw DOM.notSupported(); }
    public int getRows() { throw DOM.notSupported(); }
    public void setRows(int rows) { throw DOM.notSupported(); }
    public int getTabIndex() { throw DOM.notSupported(); }
    public void setTabIndex(int tabIndex) { throw DOM.notSupported(); }
    public String getType() { throw DOM.notSupported(); }
    public void blur() { throw DOM.notSupported(); }
    public void focus() { throw DOM.notSupported(); }
    public void select() { throw DOM.notSupported(); }
}
