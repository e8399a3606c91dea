package ice.pilots.html4;

/**
 * An OPTION of a SELECT. Its selected state starts from its attribute and then keeps what the
 * user or a script set.
 */
public class DOptionElement extends DElement {

    private Boolean selected;

    DOptionElement(DDocument doc, String name) {
        super(doc, DOM.OPTION, name);
    }

    public boolean getSelected() {
        return selected != null ? selected.booleanValue() : hasAttribute(98);
    }

    /** A script or the pilot selects the option: the painter is told. */
    void setSelected(boolean on) {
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

    void setValue(String value) {
        setAttribute(114, value);
    }

    DSelectElement getSelect() {
        DNode n = parent;
        while (n != null && n.tagId != DOM.SELECT) {
            n = n.parent;
        }
        return (DSelectElement) n;
    }
}
