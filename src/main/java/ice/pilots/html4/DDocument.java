/*
 * Holds the tree of one HTML page along with its page state: the head and body elements, HTTP
 * properties, base URL, charset, cookies, selection and a change counter. Elements are made from
 * tag ids, and a few ids get their own subclasses. Events travel in the DOM Level 2 order. Each
 * node reached gets its own listeners, then the pilot's persistent listeners when the node is the
 * document, and then any ON* attribute handler, which the pilot evaluates. URLs, document.write,
 * title changes and downloads are passed on to the owning pilot, and clear() empties the page so
 * it can be reused.
 */
package ice.pilots.html4;

import ice.util.net.CookieSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;

/**
 * The document of the HTML pilot: the tree, the HTTP properties and cookies of the page, its
 * base URL, the selection and the dispatch of events.
 */
public class DDocument extends DNode implements HTMLDocument, ScriptDownload {

    /**
     * The owning pilot; the base-URL, dispatch and title code test it for null before use.
     */
    final ThePilot pilot;
    private final DOM dom;
    /**
     * In createElement(String), this decides whether tag names are looked up in the tag table and
     * given canonical names.
     */
    boolean htmlMode;
    boolean isFrameset;
    /**
     * When null, getCookie returns null and setCookie does nothing.
     */
    CookieSet cookieSet;
    /** The event being dispatched (the script's window.event). */
    Object currentEvent;
    /**
     * Set from outside; setTitle creates a head when it is null and a root exists.
     */
    DElement head;
    DElement body;
    /**
     * Null until a BASE element sets it, and getBaseUrl then falls back to the viewport's base.
     */
    private String baseUrl;
    private String defaultCharset;
    private Hashtable httpProperties = new Hashtable();
    /**
     * Only ever incremented, so a reader can compare two readings of getMutation to tell whether
     * the document changed in between.
     */
    private int mutation;
    private final DRange selection = new DRange();

    DDocument(DOM dom, ThePilot pilot, boolean html) {
        // No document exists yet to pass up, so the field is pointed at this object right after.
        super(null);
        doc = this;
        this.dom = dom;
        this.pilot = pilot;
        htmlMode = html;
    }

    /** Drops the content and the page's properties; listeners stay. */
    void clear() {
        // Each pass unlinks the current first child, until the document has no children.
        while (first != null) {
            unlink(first);
        }
        head = body = null;
        isFrameset = false;
        baseUrl = null;
        httpProperties = new Hashtable();
        selection.empty();
        // Counted as a mutation so readers holding an older count see that the content is gone.
        mutate();
    }

    void setHtmlMode(boolean html) {
        htmlMode = html;
    }

    DOM getDom() {
        return dom;
    }

    ThePilot getPilot() {
        return pilot;
    }

    void mutate() {
        mutation++;
    }

    int getMutation() {
        return mutation;
    }

    DRange getSelection() {
        return selection;
    }

    // The layout brackets each layout with these; the document keeps no layout state.
    void notifyLayoutBegin() {
    }

    void notifyLayoutBuilt() {
    }

    void notifyLayoutEnd() {
        pilot.onLayoutEnd();
    }

    TheView getDefaultView() {
        return pilot.getView();
    }

    DElement getDocumentDElement() {
        // The first element child is the root; any non-element nodes before it are skipped.
        for (DNode n = first; n != null; n = n.next) {
            if (n instanceof DElement) {
                return (DElement) n;
            }
        }
        return null;
    }

    DElement getDBody() {
        return body;
    }

    DNode getHead() {
        return head;
    }

    boolean isRTL() {
        return body != null && "rtl".equalsIgnoreCase(body.getAttribute(37));  // dir
    }

    DElement createElement(int id) {
        return createElement(id, DOM.ELEMENTS[id]);
    }

    private DElement createElement(int id, String name) {
        // Only these ids get subclasses; any other id, including 0 for an unknown tag, becomes a
        // plain DElement.
        switch (id) {
            case DOM.AREA: return new DAreaElement(this, name);
            case DOM.FORM: return new DFormElement(this, name);
            case DOM.INPUT: return new DInputElement(this, name);
            case DOM.MAP: return new DMapElement(this, name);
            case DOM.OPTION: return new DOptionElement(this, name);
            case DOM.SELECT: return new DSelectElement(this, name);
            case DOM.TEXTAREA: return new DTextAreaElement(this, name);
        }
        return new DElement(this, id, name);
    }

    /** The elements of one id, in document order. */
    final DNodeList collect(int id) {
        DNodeList list = new DNodeList();
        // following(this) walks the subtree below the document in document order and returns null
        // past its end.
        for (DNode n = following(this); n != null; n = n.following(this)) {
            if (n.tagId == id) {
                list.add(n);
            }
        }
        return list;
    }

    Object getIFrames() {
        return collect(DOM.IFRAME);
    }

    HTMLCollection getMaps() {
        return collect(DOM.MAP);
    }

// Properties of the page.

    void setHttpProperty(String name, String value) {
        httpProperties.put(name, value);
    }

    String getHttpProperty(String name) {
        return (String) httpProperties.get(name);
    }

    void setDefaultCharset(String charset) {
        defaultCharset = charset;
    }

    /** Sets the base URL a BASE element gives. */
    void setBaseUrl(String url) {
        baseUrl = resolveUrl(url);
        if (pilot != null) {
            pilot.putBaseUrl(baseUrl);
        }
    }

    String getBaseUrl() {
        if (baseUrl == null && pilot != null) {
            // Nothing is cached here, so the viewport's base is read again on every call.
            return pilot.getPilotViewport().getBaseUrl();
        }
        return baseUrl;
    }

    /** The URL resolved against the base URL; as given when it cannot be. */
    String resolveUrl(String url) {
        String base = getBaseUrl();
        try {
            return base == null ? url : new URL(new URL(base), url.trim()).toString();
        }
        catch (IOException e) {
            return url;
        }
    }

    /** Reads the URL through the engine's loaders in the document's charset. */
    Reader openUrlReader(String url) throws IOException {
        // ISO-8859-1 is used until setDefaultCharset gives another charset.
        return new InputStreamReader(pilot.getUrlMaster().createLoader(url).getInputStream(),
                                     defaultCharset == null ? "ISO-8859-1" : defaultCharset);
    }

// Events.

    DOMEvent createDOMEvent(int typeId) {
        // Type ids 25 to 29 make mutation events, ids up to 10 or from 21 make UI events, and 11
        // to 20 make plain events.
        if (typeId >= 25 && typeId <= 29) {
            return new DMutationEvent(typeId);
        }
        if (typeId <= 10 || typeId >= 21) {
            return new DOMUIEvent(typeId);
        }
        return new DOMEvent(typeId);
    }

    DOMEvent createDOMEvent(int typeId, DElement target) {
        DOMEvent e = createDOMEvent(typeId);
        e.target = target;
        return e;
    }

    void processEvent(DOMEvent e) {
        dispatch(e, e.target);
    }

    /** Sends an event of the type to the node; a null node sends it to the document. */
    void processEvent(int typeId, DNode node) {
        dispatch(createDOMEvent(typeId), node == null ? this : node);
    }

    void fireMutation(int typeId, DNode target, String attrName, String newValue) {
        // The cast needs a typeId from 25 to 29, the range createDOMEvent turns into
        // DMutationEvent.
        DMutationEvent e = (DMutationEvent) createDOMEvent(typeId);
        e.attrName = attrName;
        e.newValue = newValue;
        dispatch(e, target);
    }

    /**
     * DOM Level 2 dispatch: capture listeners from the document down to the target's parent,
     * then the target's listeners and ON* handler, then, if the event bubbles, the listeners
     * and handlers of the ancestors up to the document. The pilot's persistent listeners come
     * after the document's own. Returns false if the default action was prevented.
     */
    boolean dispatch(DOMEvent e, DNode target) {
        e.target = target;
        // The ancestors are counted first so the path array can be filled from its end, root
        // first. For a target under P under the document, depth is 2 and the path is [document,
        // P].
        int depth = 0;
        for (DNode n = target.parent; n != null; n = n.parent) {
            depth++;
        }
        DNode[] path = new DNode[depth];
        for (DNode n = target.parent; n != null; n = n.parent) {
            path[--depth] = n;
        }
        // The outer event is saved because a handler may dispatch again; the finally block
        // restores it even if a listener throws.
        Object outer = currentEvent;
        currentEvent = e;
        try {
            // Capture runs from the root down to the target's parent and stops as soon as a
            // listener stops propagation.
            for (int i = 0; i < path.length && !e.stopped(); i++) {
                fire(e, path[i], Event.CAPTURING_PHASE, true);
            }
            if (!e.stopped()) {
                fire(e, target, Event.AT_TARGET, false);
            }
            // Bubbling walks back from the target's parent up to the root, but only for events
            // that bubble.
            for (int i = path.length - 1; i >= 0 && e.getBubbles() && !e.stopped(); i--) {
                fire(e, path[i], Event.BUBBLING_PHASE, false);
            }
        }
        finally {
            currentEvent = outer;
        }
        // The caller performs the default action only when this returns true.
        return !e.prevented();
    }

    private void fire(DOMEvent e, DNode node, short phase, boolean capture) {
        e.setPhase(phase, node);
        DNodeListeners.fire(node.listeners, e, capture);
        // Persistent listeners go on the document only, after its own listeners, so they run in
        // the capture and bubble passes and at target when the document is the target.
        if (node == this && pilot != null) {
            DNodeListeners.fire(pilot.persistentDomListeners, e, capture);
        }
        // ON* handlers run only outside capture and are skipped once e.cancel is set. The slot is
        // looked up from the event type, and a missing handler is passed on as null.
        if (!capture && node instanceof DElement && pilot != null && !e.cancel) {
            Object handler = ((DElement) node).getDAttr(DOMEvent.HANDLERS[e.typeId]);
            pilot.evalScriptHandlerListeners(node, e, handler);
        }
    }

// Node.

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

// Document.

    public Element getDocumentElement() {
        return getDocumentDElement();
    }

    public Element createElement(String tagName) {
        if (!htmlMode) {
            // Outside HTML mode, the name is kept as given and the id is 0.
            return new DElement(this, 0, tagName);
        }
        int id = DOM.tagId(tagName);
        // Known tags take the table's spelling ("div" gets DOM.ELEMENTS[id]); unknown ones (id 0)
        // are upper-cased, so "foo" becomes "FOO".
        return createElement(id, id == 0 ? tagName.toUpperCase() : DOM.ELEMENTS[id]);
    }

    public Text createTextNode(String data) {
        return new DTextNode(this, data);
    }

    public Element getElementById(String id) {
        for (DNode n = following(this); n != null; n = n.following(this)) {
            // Attribute 50 is the one DAttr.isId treats as the ID; the first match in document
            // order wins.
            if (n instanceof DElement && id.equals(((DElement) n).getAttribute(50))) {
                return (DElement) n;
            }
        }
        return null;
    }

    public DocumentType getDoctype() { throw DOM.notSupported(); }
    public DOMImplementation getImplementation() { throw DOM.notSupported(); }
    public DocumentFragment createDocumentFragment() { throw DOM.notSupported(); }
    public Comment createComment(String data) { throw DOM.notSupported(); }
    public CDATASection createCDATASection(String data) { throw DOM.notSupported(); }
    public ProcessingInstruction createProcessingInstruction(String t, String d) { throw DOM.notSupported(); }
    public Attr createAttribute(String name) { throw DOM.notSupported(); }
    public EntityReference createEntityReference(String name) { throw DOM.notSupported(); }
    public Node importNode(Node node, boolean deep) { throw DOM.notSupported(); }
    public Element createElementNS(String uri, String qname) { throw DOM.notSupported(); }
    public Attr createAttributeNS(String uri, String qname) { throw DOM.notSupported(); }
    public NodeList getElementsByTagNameNS(String uri, String local) { throw DOM.notSupported(); }
    public String getXmlEncoding() { throw DOM.notSupported(); }
    public boolean getXmlStandalone() { throw DOM.notSupported(); }
    public void setXmlStandalone(boolean standalone) { throw DOM.notSupported(); }
    public String getXmlVersion() { throw DOM.notSupported(); }
    public void setXmlVersion(String version) { throw DOM.notSupported(); }
    public boolean getStrictErrorChecking() { throw DOM.notSupported(); }
    public void setStrictErrorChecking(boolean check) { throw DOM.notSupported(); }
    public String getDocumentURI() { throw DOM.notSupported(); }
    public void setDocumentURI(String uri) { throw DOM.notSupported(); }
    public Node adoptNode(Node source) { throw DOM.notSupported(); }
    public DOMConfiguration getDomConfig() { throw DOM.notSupported(); }
    public void normalizeDocument() { throw DOM.notSupported(); }
    public Node renameNode(Node n, String uri, String qname) { throw DOM.notSupported(); }

// HTMLDocument.

    /** The text of the TITLE element in the head, blanks collapsed. */
    public String getTitle() {
        // Only a TITLE inside the head counts; with no head or no title the result is "".
        DNodeList titles = head == null ? null : (DNodeList) head.getElementsByTagName("title");
        if (titles == null || titles.getLength() == 0) {
            return "";
        }
        // Runs of whitespace collapse to one space after trimming, so "  My\n  Page " gives "My
        // Page".
        return titles.item(0).getTextContent().trim().replaceAll("\\s+", " ");
    }

    public HTMLElement getBody() {
        return body;
    }

    public String getCookie() {
        // Cookies are chosen by the base URL, which can differ from the page's own URL after a
        // BASE element.
        return cookieSet == null ? null : cookieSet.getCookieStr(getBaseUrl());
    }

    /** Keeps a cookie of a Set-Cookie header or a script for the page's URL. */
    public void setCookie(String cookie) {
        if (cookieSet != null) {
            cookieSet.addCookie(getBaseUrl(), cookie);
        }
    }

    public void write(String text) {
        pilot.do_document_write(text);
    }

    public void writeln(String text) {
        // The newline is appended before the pilot gets the text, so writeln("a") writes "a\n".
        write(text + "\n");
    }

    public void close() {
        pilot.do_document_close();
    }

    /** Sets the text of the TITLE element, made in the head when there is none. */
    public void setTitle(String title) {
        DElement root = getDocumentDElement();
        // Without a root element there is nowhere to put a head, so the call does nothing.
        if (root == null) {
            return;
        }
        if (head == null) {
            head = createElement(DOM.HEAD);
            // A new head becomes the root's first child, ahead of any body.
            root.insertBefore(head, root.first);
        }
        DNodeList titles = (DNodeList) head.getElementsByTagName("title");
        // The first TITLE in the head is reused; a new one is appended only when there is none.
        Node node = titles.getLength() != 0 ? titles.item(0) : head.appendChild(createElement(DOM.TITLE));
        node.setTextContent(title);
        if (pilot != null) {
            // Listeners get the collapsed text from getTitle, not the string passed in, with null
            // as the old value.
            pilot.firePropertyChange("title", null, getTitle());
        }
    }

    public HTMLCollection getForms() {
        return collect(DOM.FORM);
    }

    public String getDomain() { throw DOM.notSupported(); }
    public String getURL() { throw DOM.notSupported(); }
    public void setBody(HTMLElement body) { throw DOM.notSupported(); }
    public HTMLCollection getImages() { throw DOM.notSupported(); }
    public HTMLCollection getApplets() { throw DOM.notSupported(); }
    public HTMLCollection getLinks() { throw DOM.notSupported(); }
    public HTMLCollection getAnchors() { throw DOM.notSupported(); }
    public NodeList getElementsByName(String name) { throw DOM.notSupported(); }
    public String getReferrer() { throw DOM.notSupported(); }
    public String getInputEncoding() { throw DOM.notSupported(); }
    public void open() { throw DOM.notSupported(); }

// ScriptDownload.

    public void startDownload(String url, Object callback) {
        // Downloads started from scripts are handed to the pilot's ECMAScript scripter.
        pilot.startDownload(url, callback, pilot.getStorm().getScripter("ECMAScript"));
    }
}
