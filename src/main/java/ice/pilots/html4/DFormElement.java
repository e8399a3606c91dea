package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * A FORM element.
 */
public class DFormElement extends DElement implements HTMLFormElement {

    DFormElement(DDocument doc, String name) {
        super(doc, DOM.FORM, name);
    }

    /** The form the node is in, or null. */
    static DFormElement of(DNode n) {
        while (n != null && n.tagId != DOM.FORM) {
            n = n.parent;
        }
        return (DFormElement) n;
    }

// HTMLFormElement.

    /** The controls of the form in document order. */
    public HTMLCollection getElements() {
        DNodeList list = new DNodeList();
        for (DNode n = following(this); n != null; n = n.following(this)) {
            if (DOM.among(n.tagId, "BUTTON INPUT SELECT TEXTAREA")) {
                list.add(n);
            }
        }
        return list;
    }

    public int getLength() {
        return getElements().getLength();
    }

    /** Sends the form data set as the submit button does, with no submit event. */
    public void submit() {
        ((DefaultActionHandler) doc.pilot.getDefaultEventHandler()).submit(doc, this);
    }

    /** Every control of the form goes back to what its attributes say. */
    public void reset() {
        for (DNode n = following(this); n != null; n = n.following(this)) {
            if (n instanceof DInputElement) {
                ((DInputElement) n).reset();
            }
            else if (n instanceof DTextAreaElement) {
                ((DTextAreaElement) n).setValue(null);
            }
            else if (n instanceof DSelectElement) {
                ((DSelectElement) n).reset();
            }
        }
    }

    public String getName() { throw DOM.notSupported(); }
    public void setName(String name) { throw DOM.notSupported(); }
    public String getAcceptCharset() { throw DOM.notSupported(); }
    public void setAcceptCharset(String acceptCharset) { throw DOM.notSupported(); }
    public String getAction() { throw DOM.notSupported(); }
    public void setAction(String action) { throw DOM.notSupported(); }
    public String getEnctype() { throw DOM.notSupported(); }
    public void setEnctype(String enctype) { throw DOM.notSupported(); }
    public String getMethod() { throw DOM.notSupported(); }
    public void setMethod(String method) { throw DOM.notSupported(); }
    public String getTarget() { throw DOM.notSupported(); }
    public void setTarget(String target) { throw DOM.notSupported(); }
}
