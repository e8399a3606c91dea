/*
 * An element keeps its attributes in a small array of DAttr nodes, matched by numeric id for
 * attributes known to DOM and by name for any other. The int-id accessors serve the element
 * classes and the HTMLElement properties, while the string accessors first lower-case the name in
 * HTML mode and map it to an id. Setting or removing an attribute fires mutation 28 on the
 * document with the attribute name and its new string value. getStyle hands out a view over the
 * style attribute.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Attr;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
 * An element. Its attributes are DAttr nodes; an HTML attribute has its id from the DOM table,
 * any other attribute id 0 and its name alone.
 */
public class DElement extends DNode implements HTMLElement, ElementCSSInlineStyle {

    /** The box the layout built for this element. */
    CSSBox hack_box;
    /**
     * Tag name as the element was created with, returned unchanged by getNodeName and getTagName
     * with no case folding here.
     */
    private final String name;
    /**
     * Never null, so hasAttributes can test the length. It keeps insertion order, grows by one per
     * new attribute and shrinks by one on removal.
     */
    private DAttr[] attrs = new DAttr[0];

    /**
     * tagId is the DOM element index, or 0 for a tag the table lacks.
     */
    DElement(DDocument doc, int tagId, String name) {
        super(doc);
        this.tagId = tagId;
        this.name = name;
    }

    /**
     * A nonzero id compares ids only and ignores attrName, while id 0 compares names exactly. The
     * scan returns the first match, or null. With id 0 and a null name nothing matches.
     */
    private DAttr find(int id, String attrName) {
        for (int i = 0; i < attrs.length; i++) {
            DAttr a = attrs[i];
            if (id != 0 ? a.id == id : a.name.equals(attrName)) {
                return a;
            }
        }
        return null;
    }

    /** Attribute names are case-free in HTML: they are kept in lower case. */
    private DAttr find(String attrName) {
        // In HTML mode "HREF" becomes "href", which maps to id 46. A name outside the table, such
        // as "data-x", gets id 0 and is matched by name. In XML mode names are case-sensitive and
        // never mapped to ids.
        if (doc.htmlMode) {
            attrName = attrName.toLowerCase();
            return find(DOM.attrId(attrName), attrName);
        }
        return find(0, attrName);
    }

    /**
     * Returns the stored object as it is, which may be a string or a script handler.
     */
    final Object getDAttr(int id) {
        DAttr a = find(id, null);
        return a == null ? null : a.value;
    }

    final boolean hasAttribute(int id) {
        return find(id, null) != null;
    }

    public String getAttribute(int id) {
        Object value = getDAttr(id);
        return value == null ? null : value.toString();
    }

    /**
     * This path always notifies.
     */
    public void setAttribute(int id, String value) {
        setDAttr(id, value, true);
    }

    /**
     * The name comes from DOM.ATTRIBUTES, so id must lie between 1 and the table's last index, or
     * the array access throws.
     */
    void setDAttr(int id, Object value, boolean notify) {
        setAttr(id, DOM.ATTRIBUTES[id], value, notify);
    }

    /** Sets the attribute; with notify, DOMAttrModified tells its name and new value. */
    final void setAttr(int id, String attrName, Object value, boolean notify) {
        // An existing attribute keeps its place and only takes the new value. A new one is
        // appended by copying into an array one longer.
        DAttr a = find(id, attrName);
        if (a == null) {
            a = new DAttr(doc, this, id, attrName);
            DAttr[] grown = new DAttr[attrs.length + 1];
            System.arraycopy(attrs, 0, grown, 0, attrs.length);
            grown[attrs.length] = a;
            attrs = grown;
        }
        // A null value is stored as is: hasAttribute then stays true while getAttribute returns
        // null.
        a.value = value;
        if (notify) {
            doc.fireMutation(28, this, attrName, value == null ? null : value.toString());
        }
    }

    /**
     * Lets scripts read an attribute by name, returning the raw value so handler objects come
     * through.
     */
    Object getSlot(String slotName, DynEnv cx) {
        DAttr a = find(slotName);
        return a == null ? null : a.value;
    }

    /**
     * For example an INPUT with no type attribute gives getAttribute(111) null, which is not
     * "hidden", so it is focusable. Any tag not listed depends on tabindex alone.
     */
    boolean isFocusable() {
        switch (tagId) {
            case DOM.A:
            case DOM.AREA:
                return hasAttribute(46);  // href
            case DOM.INPUT:
                return !"hidden".equalsIgnoreCase(getAttribute(111));  // type
            case DOM.SELECT:
            case DOM.TEXTAREA:
            case DOM.BUTTON:
                return true;
        }
        return hasAttribute(107);  // tabindex
    }

    /** Elements whose content a painter shows in place of their children. */
    boolean isReplacedElement() {
        // DOM.among caches the parsed name set per string, so repeated calls cost one table
        // lookup.
        return DOM.among(tagId, "APPLET IFRAME IMG INPUT OBJECT SELECT TEXTAREA");
    }

// Node.

    public String getNodeName() {
        return name;
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public boolean hasAttributes() {
        return attrs.length != 0;
    }

// Element.

    public String getTagName() {
        return name;
    }

    /**
     * A present attribute holding a null value reads as null here, as if absent.
     */
    public String getAttribute(String attrName) {
        DAttr a = find(attrName);
        return a == null || a.value == null ? null : a.value.toString();
    }

    /**
     * Lower-casing before the id lookup keeps the stored name and id consistent with what
     * find(String) will search for.
     */
    public void setAttribute(String attrName, String value) {
        if (doc.htmlMode) {
            attrName = attrName.toLowerCase();
        }
        setAttr(doc.htmlMode ? DOM.attrId(attrName) : 0, attrName, value, true);
    }

    /**
     * An absent attribute returns quietly with no event.
     */
    public void removeAttribute(String attrName) {
        DAttr a = find(attrName);
        if (a == null) {
            return;
        }
        // Copies every entry except the found node, compared by identity, into an array one
        // shorter.
        DAttr[] rest = new DAttr[attrs.length - 1];
        for (int i = 0, j = 0; i < attrs.length; i++) {
            if (attrs[i] != a) {
                rest[j++] = attrs[i];
            }
        }
        attrs = rest;
        // Reports the removal as attribute event 28 with a null value, using the stored, possibly
        // lower-cased, name.
        doc.fireMutation(28, this, a.name, null);
    }

    public Attr getAttributeNode(String attrName) {
        // Returns the live DAttr held by the element, not a copy.
        return find(attrName);
    }

    public boolean hasAttribute(String attrName) {
        return find(attrName) != null;
    }

    /**
     * The namespace, node and id-attribute methods all throw NOT_SUPPORTED_ERR.
     */
    public Attr setAttributeNode(Attr attr) { throw DOM.notSupported(); }
    public Attr removeAttributeNode(Attr attr) { throw DOM.notSupported(); }
    public String getAttributeNS(String uri, String local) { throw DOM.notSupported(); }
    public void setAttributeNS(String uri, String qname, String value) { throw DOM.notSupported(); }
    public void removeAttributeNS(String uri, String local) { throw DOM.notSupported(); }
    public Attr getAttributeNodeNS(String uri, String local) { throw DOM.notSupported(); }
    public Attr setAttributeNodeNS(Attr attr) { throw DOM.notSupported(); }
    public NodeList getElementsByTagNameNS(String uri, String local) { throw DOM.notSupported(); }
    public boolean hasAttributeNS(String uri, String local) { throw DOM.notSupported(); }
    public TypeInfo getSchemaTypeInfo() { throw DOM.notSupported(); }
    public void setIdAttribute(String attrName, boolean isId) { throw DOM.notSupported(); }
    public void setIdAttributeNS(String uri, String local, boolean isId) { throw DOM.notSupported(); }
    public void setIdAttributeNode(Attr attr, boolean isId) { throw DOM.notSupported(); }

// HTMLElement.

    public String getId() { return getAttribute(50); }
    /**
     * The ids index DOM.ATTRIBUTES: 50 is id, 110 title, 53 lang, 37 dir and 21 class. Every
     * setter here notifies.
     */
    public void setId(String id) { setAttribute(50, id); }
    public String getTitle() { return getAttribute(110); }
    public void setTitle(String title) { setAttribute(110, title); }
    public String getLang() { return getAttribute(53); }
    public void setLang(String lang) { setAttribute(53, lang); }
    public String getDir() { return getAttribute(37); }
    public void setDir(String dir) { setAttribute(37, dir); }
    public String getClassName() { return getAttribute(21); }
    public void setClassName(String className) { setAttribute(21, className); }

// ElementCSSInlineStyle.

    public CSSStyleDeclaration getStyle() {
        // Each call makes a new view holding only the element, so every read parses the current
        // style attribute.
        return new DInlineStyle(this);
    }
}
