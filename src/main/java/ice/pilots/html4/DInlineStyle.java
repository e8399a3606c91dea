package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * The style attribute of an element as scripts see it (element.style). A property set by a
 * script is kept in the attribute and reaches the layout as a CSSModified event with the
 * property's name and value.
 */
class DInlineStyle implements CSSStyleDeclaration {

    private static final int STYLE = 105;
    private final DElement element;

    DInlineStyle(DElement element) {
        this.element = element;
    }

    public String getCssText() {
        String text = element.getAttribute(STYLE);
        return text == null ? "" : text;
    }

    public void setCssText(String text) {
        element.setAttribute(STYLE, text);
    }

    /** "" when the attribute does not set the property. */
    public String getPropertyValue(String name) {
        String[] decls = getCssText().split(";");
        for (int i = 0; i < decls.length; i++) {
            int colon = decls[i].indexOf(':');
            if (colon > 0 && decls[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return decls[i].substring(colon + 1).trim();
            }
        }
        return "";
    }

    /** An empty value removes the property; the layout then builds the element's style anew. */
    public void setProperty(String name, String value, String priority) {
        Vector<String> kept = new Vector<String>();
        String[] decls = getCssText().split(";");
        for (int i = 0; i < decls.length; i++) {
            int colon = decls[i].indexOf(':');
            if (colon > 0 && !decls[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                kept.addElement(decls[i].trim());
            }
        }
        if (value.length() != 0) {
            kept.addElement(name + ": " + value);
        }
        element.setDAttr(STYLE, String.join("; ", kept), false);
        element.doc.fireMutation(29, element, name, value.length() == 0 ? null : value);
    }

    public String removeProperty(String name) { throw DOM.notSupported(); }
    public CSSValue getPropertyCSSValue(String name) { throw DOM.notSupported(); }
    public String getPropertyPriority(String name) { throw DOM.notSupported(); }
    public int getLength() { throw DOM.notSupported(); }
    public String item(int index) { throw DOM.notSupported(); }
    public CSSRule getParentRule() { throw DOM.notSupported(); }
}
