/*
 * Turns the lexer's start tags, end tags and text into a DDocument tree, and ends it with
 * endDocument. All methods share one insertion point, current. In HTML mode, startTag handles
 * HTML, HEAD, BODY and FRAMESET itself; it lets place pick the parent of other elements, and place
 * uses end to close implied elements. endTag climbs from current to the matching open element, and
 * closing a SCRIPT runs it. root, head and body create those elements on first use.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Builds what the lexer reads into the document. In HTML mode it adds the elements HTML
 * implies: HTML, HEAD and BODY, and the ends of P, LI, DT, DD, OPTION, A and the table parts;
 * head elements before the body go into HEAD. In XML mode the tree is kept as written.
 */
class DOMBuilder {

    /**
     * Elements of this list never become current, so nothing is placed inside them; in HTML mode
     * the closed flag of startTag is not read.
     */
    private static final String EMPTY =
        "AREA BASE BASEFONT BR COL FRAME HR IMG INPUT ISINDEX LINK META PARAM";
    /**
     * While no body exists, a start tag of any of these moves current into HEAD.
     */
    private static final String HEAD_CONTENT = "BASE LINK META SCRIPT STYLE TITLE";
    /**
     * The start of any of these ends an open P, as place shows.
     */
    private static final String BLOCK = "ADDRESS BLOCKQUOTE CENTER DD DIR DIV DL DT FIELDSET"
        + " FORM H1 H2 H3 H4 H5 H6 HR ISINDEX LI MENU NOFRAMES NOSCRIPT OL P PRE TABLE UL";

    final DDocument doc;
    private final ThePilot pilot;
    /** The open node the next one goes into. */
    private DNode current;

    DOMBuilder(DDocument doc, ThePilot pilot) {
        this.doc = doc;
        this.pilot = pilot;
        current = doc;
    }

    /** @param attrs name and value, one after the other. */
    void startTag(String name, Vector attrs, boolean closed) {
        // XML mode keeps the tree as written: a self-closed tag is added but does not become
        // current.
        if (!doc.htmlMode) {
            DElement e = (DElement) doc.createElement(name);
            setAttributes(e, attrs);
            add(e);
            if (!closed) {
                current = e;
            }
            return;
        }
        int id = DOM.tagId(name);
        switch (id) {
            // setAttributes keeps attributes already set, so a repeated HTML tag only adds the
            // ones that are new.
            case DOM.HTML:
                setAttributes(root(), attrs);
                return;
            case DOM.HEAD:
                // A HEAD tag after the body exists, or in a frameset document, changes nothing.
                if (doc.body == null && !doc.isFrameset) {
                    current = head();
                }
                return;
            case DOM.BODY:
                // In a frameset document, BODY falls through and is built as an ordinary element
                // under current.
                if (doc.isFrameset) {
                    break;  // kept in place, inside NOFRAMES
                }
                if (doc.body == null) {
                    current = body();
                }
                // A second BODY tag only adds the attributes the body does not have yet.
                setAttributes(doc.body, attrs);
                return;
            case DOM.FRAMESET:
                // A FRAMESET after the body is dropped. The first one makes the root current, so
                // it becomes a child of HTML; nested ones go under current.
                if (doc.body != null) {
                    return;
                }
                if (!doc.isFrameset) {
                    doc.isFrameset = true;
                    current = root();
                }
                break;
        }
        // Frameset documents skip place, so their elements get no implied parents or ends.
        if (!doc.isFrameset) {
            place(id);
        }
        DElement e = (DElement) doc.createElement(name);
        setAttributes(e, attrs);
        add(e);
        if (!DOM.among(id, EMPTY)) {
            current = e;
        }
        if (id == DOM.BASE && e.getAttribute(46) != null) {  // href
            doc.setBaseUrl(e.getAttribute(46));
        }
    }

    /** Finds the parent of a new body element and ends the elements it implies the end of. */
    private void place(int id) {
        if (doc.body == null && DOM.among(id, HEAD_CONTENT)) {
            current = head();
            return;
        }
        // Content arriving while the insertion point is the document, HEAD or HTML opens the body
        // first.
        if (current == doc || current == doc.head || current.tagId == DOM.HTML) {
            current = body();
        }
        // For "<p>one<div>", DIV is a block, so end climbs from the open P, finds it and makes its
        // parent current, and DIV becomes P's sibling.
        if (DOM.among(id, BLOCK)) {
            end("P", "APPLET BUTTON CAPTION OBJECT TABLE TD TH");
        }
        switch (id) {
            case DOM.LI:
                end("LI", "DIR MENU OL UL TABLE");
                break;
            case DOM.DT:
            case DOM.DD:
                end("DD DT", "DL TABLE");
                break;
            case DOM.OPTION:
                end("OPTION", "SELECT");
                break;
            case DOM.OPTGROUP:
                end("OPTGROUP OPTION", "SELECT");
                break;
            case DOM.A:
                end("A", "TABLE TD TH");
                break;
            case DOM.THEAD:
            case DOM.TBODY:
            case DOM.TFOOT:
                end("TBODY TFOOT THEAD", "TABLE");
                break;
            case DOM.TR:
                end("TR", "TABLE TBODY TFOOT THEAD");
                break;
            case DOM.TD:
            case DOM.TH:
                end("TD TH", "TABLE TR");
                // A cell written straight into a table or section gets an implied TR to hold it.
                if (DOM.among(current.tagId, "TABLE TBODY TFOOT THEAD")) {
                    DElement tr = doc.createElement(DOM.TR);
                    add(tr);
                    current = tr;
                }
                break;
        }
    }

    /** Ends the nearest open element named in targets, unless one in stops comes first. */
    private void end(String targets, String stops) {
        // The climb stops at BODY, so BODY and HTML are never ended here. If a stop element is met
        // first, current stays as it is: an LI inside an inner UL nests there instead of ending
        // the outer LI.
        for (DNode n = current; n != doc && n != doc.body; n = n.parent) {
            if (DOM.among(n.tagId, targets)) {
                current = n.parent;
                return;
            }
            if (DOM.among(n.tagId, stops)) {
                return;
            }
        }
    }

    void endTag(String name) {
        int id = doc.htmlMode ? DOM.tagId(name) : 0;
        if (id == DOM.HTML || id == DOM.BODY) {
            return;  // what follows still goes into the body
        }
        if (id == DOM.HEAD) {
            if (current == doc.head) {
                current = doc.head.parent;
            }
            return;
        }
        // An end tag of TABLE searches every open element. Table parts stop at TABLE, and other
        // tags stop at the cell and object boundaries, so an end tag with no open match changes
        // nothing.
        String stops = id == DOM.TABLE ? ""
            : DOM.among(id, "CAPTION TBODY TD TFOOT TH THEAD TR") ? "TABLE"
            : "BUTTON CAPTION OBJECT TABLE TD TH";
        for (DNode n = current; n != doc; n = n.parent) {
            // With id 0, which is always the case in XML mode, the node name decides: exact in XML
            // mode, case-insensitive in HTML mode.
            if (id != 0 ? n.tagId == id
                : doc.htmlMode ? name.equalsIgnoreCase(n.getNodeName()) : name.equals(n.getNodeName())) {
                current = n.parent;
                // current has already moved to the parent, so a script run here sees the tree with
                // the SCRIPT closed.
                closed((DElement) n);
                return;
            }
            if (DOM.among(n.tagId, stops)) {
                return;
            }
        }
    }

    private void closed(DElement e) {
        if (pilot == null || !doc.htmlMode) {
            return;
        }
        if (e.tagId == DOM.SCRIPT) {
            runScript(e);
        }
        else if (e.tagId == DOM.TITLE) {
            pilot.firePropertyChange("title", null, doc.getTitle());
        }
    }

    private void runScript(DElement script) {
        String code = script.getTextContent();
        // When attribute 102 is set, the fetched text replaces the inline code. If reading fails,
        // the script is skipped.
        String src = script.getAttribute(102);
        if (src != null) {
            try {
                Reader reader = doc.openUrlReader(doc.resolveUrl(src));
                try {
                    code = IOKit.readAllStr(reader, 4096);
                }
                finally {
                    reader.close();
                }
            }
            catch (IOException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                return;
            }
        }
        pilot.doScriptEval("ECMAScript", code, script.getAttribute(111), 0);
    }

    void text(String s) {
        // Blank text at document level is dropped.
        boolean blank = s.trim().length() == 0;
        if (blank && current == doc) {
            return;
        }
        if (doc.htmlMode) {
            if (current == doc || current == doc.head || current.tagId == DOM.HTML) {
                if (blank || doc.isFrameset) {
                    return;
                }
                current = body();
            }
            else if (blank && DOM.among(current.tagId, "FRAMESET SELECT TABLE TBODY TFOOT THEAD TR")) {
                return;
            }
            // A line break right after the start tag of PRE or TEXTAREA is not content.
            if (current.first == null && (current.tagId == DOM.PRE || current.tagId == DOM.TEXTAREA)) {
                // "\r\nx" becomes "x"; the strip applies only while PRE or TEXTAREA has no child
                // yet.
                s = s.startsWith("\r\n") ? s.substring(2) : s.startsWith("\n") ? s.substring(1) : s;
            }
        }
        // Text that arrives in pieces is joined into the last text node instead of adding
        // siblings. A piece left empty by the strip adds no node.
        if (current.last instanceof DTextNode) {
            DTextNode t = (DTextNode) current.last;
            t.text = (new String(t.text) + s).toCharArray();
            doc.mutate();
        }
        else if (s.length() != 0) {
            add((DNode) doc.createTextNode(s));
        }
    }

    /** Ends the document: an HTML one gets its HTML and BODY elements if it has none. */
    void endDocument() {
        // Even empty input ends with an HTML root and, unless it is a frameset, a BODY.
        if (doc.htmlMode) {
            root();
            if (!doc.isFrameset) {
                body();
            }
        }
    }

    private void add(DNode node) {
        // Every change to the tree is followed by doc.mutate().
        current.link(node, null);
        doc.mutate();
    }

    private void setAttributes(DElement e, Vector attrs) {
        for (int i = 0; i < attrs.size(); i += 2) {
            String name = (String) attrs.elementAt(i);
            // attrs holds pairs, so a name given twice keeps its first value.
            if (e.getAttribute(name) == null) {
                e.setAttr(doc.htmlMode ? DOM.attrId(name) : 0, name, attrs.elementAt(i + 1), false);
            }
        }
    }

    private DElement root() {
        DElement root = doc.getDocumentDElement();
        if (root == null) {
            root = doc.createElement(DOM.HTML);
            doc.link(root, null);
            doc.mutate();
        }
        return root;
    }

    private DElement head() {
        if (doc.head == null) {
            doc.head = doc.createElement(DOM.HEAD);
            // Going through root() means HEAD can be created before any HTML tag has been seen.
            root().link(doc.head, null);
            doc.mutate();
        }
        return doc.head;
    }

    private DElement body() {
        if (doc.body == null) {
            doc.body = doc.createElement(DOM.BODY);
            root().link(doc.body, null);
            doc.mutate();
            // Once the body exists, the pilot moves the body event handlers it has kept so far.
            if (pilot != null) {
                pilot.moveToBodyTmpBodyEventHandlers();
            }
        }
        return doc.body;
    }
}
