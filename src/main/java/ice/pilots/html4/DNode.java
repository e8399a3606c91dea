/*
 * Nodes form a tree held together by direct links, and following walks it in document order inside
 * a given root, which getElementsByTagName, getTextContent and the form code rely on.
 * insertBefore, removeChild and their wrappers change the tree through link and unlink. They
 * report each change to the owning document through fireMutation, and removal is reported before
 * the node leaves the tree. Event listeners live in an array that DNodeListeners replaces on every
 * change, and dispatch is handed to the document. Subclasses override setDAttr, getSlot and the
 * attribute methods.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A node of the pilot's DOM. The tree is linked through parent, first/last child and
 * next/prev sibling.
 */
public abstract class DNode implements Node, EventTarget, DynamicObject {

    /**
     * Sibling and child links: first and last are null together when there are no children. A
     * detached node has parent, next and prev all null.
     */
    DNode next;
    DNode prev;
    DNode parent;
    DNode first;
    DNode last;
    /** The element id (see DOM), 0 for other nodes and unknown elements. */
    int tagId;
    /**
     * Owning document, which receives every mutation notice and event dispatch.
     */
    DDocument doc;
    /** Listener entries as DNodeListeners keeps them. */
    Object[] listeners;

    /**
     * A new node starts detached, with no links and tagId 0 until a subclass sets it.
     */
    DNode(DDocument doc) {
        this.doc = doc;
    }

    public int getNameId() {
        return tagId;
    }

    public DNode getFirstDChild() {
        return first;
    }

    public DNode getLastDChild() {
        return last;
    }

    public DNode getNextDSibling() {
        return next;
    }

    public DNode getParentDNode() {
        return parent;
    }

    public DNode getDParent() {
        return parent;
    }

    /** The next node after this one in document order, staying inside root. */
    final DNode following(DNode root) {
        // The walk is pre-order: go down to the first child if there is one, otherwise climb until
        // an ancestor below root has a next sibling. For example, if root R has children A and B
        // and A has a child A1, from A1 it moves up to A and returns B. From B it reaches R and
        // returns null.
        if (first != null) {
            return first;
        }
        // Stopping at root keeps the walk from leaving the subtree. A null parent ends it for a
        // node that is not under root.
        for (DNode n = this; n != root && n != null; n = n.parent) {
            if (n.next != null) {
                return n.next;
            }
        }
        return null;
    }

    /** Links child in before ref (at the end if ref is null) without events. */
    final void link(DNode child, DNode ref) {
        // Expects child detached and ref either null or a child of this node.
        child.parent = this;
        child.next = ref;
        // With no ref the child goes after last. If the resulting prev is null, the child becomes
        // the first child.
        child.prev = (ref == null) ? last : ref.prev;
        if (child.prev == null) {
            first = child;
        } else {
            child.prev.next = child;
        }
        if (ref == null) {
            last = child;
        } else {
            ref.prev = child;
        }
    }

    final void unlink(DNode child) {
        if (child.prev == null) {
            first = child.next;
        } else {
            child.prev.next = child.next;
        }
        if (child.next == null) {
            last = child.prev;
        } else {
            child.next.prev = child.prev;
        }
        // Clearing the child's links leaves it detached, ready for link again.
        child.parent = child.next = child.prev = null;
    }

    /** The elements under this node with the tag name, "*" for all. */
    public NodeList getElementsByTagName(String name) {
        // Walks every descendant, but not this node itself, in document order. The list is a
        // snapshot, so later tree changes do not update it.
        DNodeList list = new DNodeList();
        for (DNode n = following(this); n != null; n = n.following(this)) {
            // HTML documents compare tag names ignoring case; XML documents compare them exactly.
            if (n instanceof DElement && ("*".equals(name) || (doc.htmlMode
                    ? name.equalsIgnoreCase(n.getNodeName()) : name.equals(n.getNodeName())))) {
                list.add(n);
            }
        }
        return list;
    }

    /** Sets an attribute slot (an attribute id) to a string or a script handler. */
    void setDAttr(int id, Object value, boolean notify) {
        // Nodes that hold no attributes refuse attribute slots; DElement overrides this.
        throw DOM.notSupported();
    }

    /** The script value of a named property, or null. */
    Object getSlot(String name, DynEnv cx) {
        return null;
    }

// Node.

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String value) {
    }

    public Node getParentNode() {
        return parent;
    }

    public NodeList getChildNodes() {
        // A snapshot of the direct children, built anew on each call.
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.next) {
            list.add(n);
        }
        return list;
    }

    public Node getFirstChild() {
        return first;
    }

    public Node getLastChild() {
        return last;
    }

    public Node getPreviousSibling() {
        return prev;
    }

    public Node getNextSibling() {
        return next;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return doc;
    }

    public Node insertBefore(Node newChild, Node refChild) {
        DNode child = (DNode) newChild;
        // A node already in a tree is first removed from it, firing its removal event, so it is
        // never linked in two places.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        link(child, (DNode) refChild);
        // Fired after linking, so listeners see the child at its new place.
        doc.fireMutation(26, child, null, null);
        return child;
    }

    public Node replaceChild(Node newChild, Node oldChild) {
        // The new node goes in just before oldChild, then oldChild is removed and returned.
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    /** DOMNodeRemoved goes out while the node is still in the tree. */
    public Node removeChild(Node oldChild) {
        DNode child = (DNode) oldChild;
        doc.fireMutation(27, child, null, null);
        // Unlinking after the event lets listeners still see the node's parent and siblings.
        unlink(child);
        return child;
    }

    public Node appendChild(Node newChild) {
        return insertBefore(newChild, null);
    }

    public boolean hasChildNodes() {
        return first != null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getTextContent() {
        StringBuffer sb = new StringBuffer();
        // Concatenates the text of every descendant text node in document order; an element with
        // none gives "".
        for (DNode n = following(this); n != null; n = n.following(this)) {
            if (n instanceof DTextNode) {
                sb.append(((DTextNode) n).text);
            }
        }
        return sb.toString();
    }

    /** Replaces the children with one text node. */
    public void setTextContent(String text) {
        // Each removal fires its own event. An empty text still leaves one text node as the only
        // child.
        while (first != null) {
            removeChild(first);
        }
        appendChild(doc.createTextNode(text));
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public String getLocalName() {
        return null;
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public Node cloneNode(boolean deep) { throw DOM.notSupported(); }
    public void normalize() { throw DOM.notSupported(); }
    public void setPrefix(String prefix) { throw DOM.notSupported(); }
    public String getBaseURI() { throw DOM.notSupported(); }
    public short compareDocumentPosition(Node other) { throw DOM.notSupported(); }
    public String lookupPrefix(String uri) { throw DOM.notSupported(); }
    public boolean isDefaultNamespace(String uri) { throw DOM.notSupported(); }
    public String lookupNamespaceURI(String prefix) { throw DOM.notSupported(); }
    public boolean isEqualNode(Node arg) { throw DOM.notSupported(); }
    public Object getFeature(String feature, String version) { throw DOM.notSupported(); }
    public Object setUserData(String key, Object data, UserDataHandler h) { throw DOM.notSupported(); }
    public Object getUserData(String key) { throw DOM.notSupported(); }

// EventTarget.

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // DNodeListeners returns a new array rather than changing the old one, so the field is
        // reassigned. Adding a listener already present for the same type and phase keeps the same
        // list.
        listeners = DNodeListeners.addEventListener(listeners, type, useCapture, listener);
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        // Removing the last entry makes the field null again.
        listeners = DNodeListeners.removeEventListener(listeners, type, useCapture, listener);
    }

    /** Returns false if a listener or handler prevented the default action. */
    public boolean dispatchEvent(Event evt) {
        return doc.dispatch((DOMEvent) evt, this);
    }
}
