package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * An OPTION of a SELECT. Its selected state starts from its attribute and then keeps what the
 * user or a script set.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

    private Boolean selected;

    DOptionElement(DDocument doc, String name) {
        super(doc, DOM.OPTION, name);
    }

    public boolean getSelected() {
        return selected != null ? selected.booleanValue() : hasAttribute(98);
    }

    /** A script or the pilot selects the option: the painter is told. */
    public void setSelected(boolean on) {
        choose(on);
        DSelectElement select = getSelect();
        if (select != null) {
            select.optionsChanged();
        }
    }

    /** Selecting an option of a single select deselects the others. */
    void choose(boolean on) {
        DSelectElement select = getSelect();
        if (on && select != null && !select.getMultiple()) {
            for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o)) {
                o.selected = Boolean.FALSE;
            }
        }
        selected = Boolean.valueOf(on);
    }

    /** The text with blanks collapsed. */
    public String getText() {
        return getTextContent().trim().replaceAll("\\s+", " ");
    }

    void setText(String text) {
        setTextContent(text);
    }

    public void setValue(String value) {
        setAttribute(114, value);
    }

    DSelectElement getSelect() {
        DNode n = parent;
        while (n != null && n.tagId != DOM.SELECT) {
            n = n.parent;
        }
        return (DSelectElement) n;
    }

    /** The form's reset: selected again as the attribute says. */
    void reset() {
        selected = null;
    }

// HTMLOptionElement.

    /** The value attribute, else the text. */
    public String getValue() {
        String value = getAttribute(114);
        return value != null ? value : getText();
    }

    /** The place among the options of its select, 0 outside one. */
    public int getIndex() {
        DSelectElement select = getSelect();
        int i = 0;
        if (select != null) {
            for (DOptionElement o = select.firstDOption(); o != this; o = select.nextDOption(o)) {
                i++;
            }
        }
        return i;
    }

    public HTMLFormElement getForm() { throw DOM.notSupported(); }
    public boolean getDefaultSelected() { throw DOM.notSupported(); }
    public void setDefaultSelected(boolean defaultSelected) { throw DOM.notSupported(); }
    public boolean getDisabled() { throw DOM.notSupported(); }
    public void setDisabled(boolean disabled) { throw DOM.notSupported(); }
    public String getLabel() { throw DOM.notSupported(); }
    public void setLabel(String label) { throw DOM.notSupported(); }
}
