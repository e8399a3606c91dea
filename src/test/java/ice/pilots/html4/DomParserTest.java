/*
 * Drives Lex2 with a DOMBuilder over in-memory bytes and checks the DDocument it builds. The tests
 * cover tree shape through the tree helper, attributes, form control state, charset switching,
 * incremental parsing of generated content and DOM event order. Pages are written the way real
 * sites write them, with omitted end tags, misnesting and loose entities, and the assertions pin
 * down how each is repaired. Most documents have no pilot; the event test attaches a ThePilot so
 * its persistent listener shows up last.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.events.EventListener;

public class DomParserTest {

    /**
     * Returns the lexer so a test can read the encoding it ended with. locked is set before
     * parsing, so a meta charset cannot switch the decoding.
     */
    private static Lex2 parse(DDocument doc, byte[] page, String charset, boolean locked) throws Exception {
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setInputStream(new ByteArrayInputStream(page), charset);
        lex.setLockedEncoding(locked);
        lex.parse();
        return lex;
    }

    /**
     * With html false the page is parsed as XML, where tag case is kept.
     */
    private static DDocument parse(boolean html, String page) throws Exception {
        DDocument doc = DOM.getInstance(null).createDDocument(null, html);
        parse(doc, page.getBytes("UTF-8"), "UTF-8", false);
        return doc;
    }

    private static DDocument parse(String page) throws Exception {
        return parse(true, page);
    }

    /** The tree as tag names and text, children in brackets. */
    private static String tree(DNode n) {
        // Text nodes print quoted and elements by node name, with children in brackets separated
        // by spaces, such as BODY[P['a'] 'b'].
        StringBuilder sb = new StringBuilder(n instanceof DTextNode ? "'" + n.getNodeValue() + "'" : n.getNodeName());
        if (n.first != null) {
            sb.append('[');
            for (DNode c = n.first; c != null; c = c.next) {
                sb.append(tree(c)).append(c.next != null ? " " : "");
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private static DElement byTag(DDocument doc, String tag, int i) {
        return (DElement) doc.getElementsByTagName(tag).item(i);
    }

    @Test
    public void realWorldPageBuildsTheDocumentAndItsFormsKeepTheirValues() throws Exception {
        DDocument doc = parse("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
            + "<html><head><title>Shop &amp; more</title>\n"
            + "<meta http-equiv=refresh content=\"5; url=next.html\"><!-- a <b>comment</b> -->\n"
            + "</head><body onload='go()'>\n<p>First<p>Second <a name=top href=#x>link</a>\n"
            + "<ul><li>one<li>two</ul>\n<form action=/s><input type=text name=q value=\"a b\">"
            + "<input type=checkbox name=c checked><input type=radio name=r value=1 checked>"
            + "<input type=radio name=r value=2><select name=s><option>x<option selected>y</select>"
            + "<textarea name=t>\nhello &lt;b&gt;</textarea></form>");
        assertEquals("Shop & more", doc.getTitle());
        // The last child of head is the meta, although a comment follows it in the source.
        DElement meta = (DElement) doc.getHead().getLastDChild();
        assertEquals(57, meta.getNameId());
        assertEquals("refresh", meta.getAttribute(49));
        assertEquals("5; url=next.html", meta.getAttribute(31));
        assertEquals("go()", doc.getDBody().getAttribute("onload"));
        assertFalse(doc.isFrameset);
        // Each p closes the one before, ul closes an open p, and li closes the previous li.
        // Whitespace text between blocks is kept, and the textarea drops its leading newline and
        // decodes entities. The missing body and html end tags are implied.
        assertEquals("BODY['\n' P['First'] P['Second ' A['link'] '\n'] UL[LI['one'] LI['two']] '\n' "
            + "FORM[INPUT INPUT INPUT INPUT SELECT[OPTION['x'] OPTION['y']] TEXTAREA['hello <b>']]]",
            tree(doc.getDBody()));
        assertEquals("top", byTag(doc, "a", 0).getAttribute(63));

        DInputElement text = (DInputElement) byTag(doc, "input", 0);
        DInputElement check = (DInputElement) byTag(doc, "input", 1);
        DInputElement r1 = (DInputElement) byTag(doc, "input", 2), r2 = (DInputElement) byTag(doc, "input", 3);
        DSelectElement select = (DSelectElement) byTag(doc, "select", 0);
        DTextAreaElement area = (DTextAreaElement) byTag(doc, "textarea", 0);
        assertEquals("a b", text.getValue());
        // Initial state comes from the checked and selected attributes and from the textarea's
        // content.
        assertTrue(check.getChecked() && r1.getChecked() && !r2.getChecked());
        assertEquals(1, select.getSelectedIndex());
        assertEquals("hello <b>", area.getValue());

        text.setValue("new");
        check.setChecked(false);
        // Checking r2 unchecks r1 because both are named r. Selecting option 0 clears option 1,
        // leaving index 0.
        r2.setChecked(true);
        ((DOptionElement) select.item(0)).setSelected(true);
        area.setValue("typed");
        assertEquals("new", text.getValue());
        assertFalse(check.getChecked() || r1.getChecked());
        assertTrue(r2.getChecked());
        assertEquals(0, select.getSelectedIndex());
        assertFalse(((DOptionElement) select.item(1)).getSelected());
        assertEquals("typed", area.getValue());
        // setValue changes only the current value; the value attribute still reads a b.
        assertEquals("a b", text.getAttribute("value"));
    }

    @Test
    public void framesetPageHasNoBody() throws Exception {
        DDocument doc = parse("<html><head><title>F</title></head>\n<frameset cols=\"20%,*\">\n"
            + "<frame src=a.html name=left><frameset rows=50,50><frame src=b.html><frame src=c.html>"
            + "</frameset><noframes>No frames</noframes></frameset></html>");
        // A frameset in place of body leaves getDBody null. Nested framesets and the noframes text
        // stay in the tree, and the quoted cols value is kept as written.
        assertTrue(doc.isFrameset);
        assertNull(doc.getDBody());
        assertEquals("HTML[HEAD[TITLE['F']] FRAMESET[FRAME FRAMESET[FRAME FRAME] NOFRAMES['No frames']]]",
            tree(doc.getDocumentDElement()));
        assertEquals("20%,*", byTag(doc, "frameset", 0).getAttribute(28));
        assertEquals("left", byTag(doc, "frame", 0).getAttribute(63));
    }

    @Test
    public void impliedElementsAndMisnestedTags() throws Exception {
        // title and style before any content go into an implied head, and text opens an implied
        // body. </b> also closes the open i, so z lands after B; the stray </i> and </span> are
        // dropped.
        assertEquals("HTML[HEAD[TITLE['t'] STYLE['p{}']] BODY['text' B['x' I['y']] 'z']]",
            tree(parse("<title>t</title><style>p{}</style>text<b>x<i>y</b>z</i></span>")
                .getDocumentDElement()));
        // A td outside any row gets an implied TR, </p> closes only the p, and the end of the
        // table lets the later p follow it.
        assertEquals("BODY[TABLE[TR[TD[P['a'] 'b'] TD['c']]] P['d']]",
            tree(parse("<table><td><p>a</p>b<td>c</table><p>d").getDBody()));
        // div closes the open p, and b is not reopened inside it. dt and dd close each other, and
        // a second a closes the first.
        assertEquals("BODY[P['x' B['y']] DIV[DL[DT['t'] DD['d' A['1'] A['2']]]]]",
            tree(parse("<p>x<b>y<div><dl><dt>t<dd>d<a>1<a>2</dl>").getDBody()));
        // pre drops its first newline, and script content is raw text, so a<b and </p> there are
        // not tags.
        assertEquals("BODY[PRE['line'] SCRIPT['if (a<b) x=\"</p>\";']]",
            tree(parse("<pre>\nline</pre><script>if (a<b) x=\"</p>\";</script>").getDBody()));
        // In XML mode the declaration leaves no node and Item and item stay distinct. The
        // empty-element item takes no children, and &lt;b&gt; becomes text.
        assertEquals("#document[doc[Item['<b>'] item]]",
            tree(parse(false, "<?xml version=\"1.0\"?>\n<doc><Item>&lt;b&gt;</Item><item/></doc>")));
    }

    @Test
    public void entitiesInTextAndAttributes() throws Exception {
        // Named entities decode even without the semicolon, and decimal and hex references decode
        // too, with &#150; becoming the en dash U+2013. AT&T and the unknown &foo; stay as
        // written.
        DDocument doc = parse("<p title='&quot;q&quot; &amp &lt'>&copy; caf&eacute &#233;&#x41;&#150; AT&T &foo; &amp;</p>");
        DElement p = byTag(doc, "p", 0);
        assertEquals("\"q\" & <", p.getAttribute("title"));
        assertEquals("\u00a9 caf\u00e9 \u00e9A\u2013 AT&T &foo; &", p.getTextContent());
    }

    @Test
    public void metaCharsetSwitchesTheDecodingUnlessLocked() throws Exception {
        // Encoded as ISO-8859-1, é is the single byte 0xE9, which is not valid UTF-8 on its own.
        byte[] page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"></head><body>caf\u00e9</body>"
            .getBytes("ISO-8859-1");
        for (int locked = 0; locked < 2; locked++) {
            DDocument doc = DOM.getInstance(null).createDDocument(null, true);
            Lex2 lex = parse(doc, page, "UTF-8", locked == 1);
            // Unlocked, the meta charset switches to ISO-8859-1 and é reads correctly. Locked, the
            // lexer keeps UTF-8 and the byte becomes U+FFFD.
            assertEquals(locked == 1 ? "caf\ufffd" : "caf\u00e9", doc.getDBody().getTextContent());
            assertEquals(locked == 1 ? "UTF-8" : "ISO-8859-1", lex.getEncoding());
        }
    }

    @Test
    public void generatedTextIsParsedWhereTheLexerStands() throws Exception {
        DDocument doc = DOM.getInstance(null).createDDocument(null, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // The first parse call passes true as its first flag and the last passes true as its
        // second; the calls between go on from where the lexer stopped.
        lex.appendGeneratedContent("<p>a");
        lex.parse(true, false);
        // The unfinished <p is held back, so the second paragraph only exists once the rest of its
        // tag arrives. a and b have already merged into one text node.
        lex.appendGeneratedContent("b</p><p");
        lex.parse(false, false);
        assertEquals("BODY[P['ab']]", tree(doc.getDBody()));
        lex.appendGeneratedContent(" class=x>c");
        lex.parse(false, true);
        assertEquals("BODY[P['ab'] P['c']]", tree(doc.getDBody()));
    }

    @Test
    public void eventsCaptureThenBubbleAndMutationsTellTheAttribute() throws Exception {
        ThePilot pilot = new ThePilot();
        DDocument doc = DOM.getInstance(null).createDDocument(pilot, true);
        parse(doc, "<div id=d><span>s</span></div>".getBytes("UTF-8"), "UTF-8", false);
        DElement div = byTag(doc, "div", 0), span = byTag(doc, "span", 0);
        List<String> order = new ArrayList<>();
        // Records each call by name, adding the attribute name and new value for mutation events;
        // the listener named stop halts propagation.
        class L implements EventListener {
            String name;
            L(String name) { this.name = name; }
            public void handleEvent(org.w3c.dom.events.Event e) {
                order.add(name + (e instanceof DMutationEvent ? ":" + ((DMutationEvent) e).getAttrName()
                    + "=" + ((DMutationEvent) e).getNewValue() : ""));
                if (name.equals("stop")) e.stopPropagation();
            }
        }
        doc.addEventListener("click", new L("doc-capture"), true);
        doc.addEventListener("click", new L("doc-bubble"), false);
        div.addEventListener("click", new L("div-capture"), true);
        div.addEventListener("click", new L("div-bubble"), false);
        span.addEventListener("click", new L("span-capture"), true);
        span.addEventListener("click", new L("span"), false);
        pilot.addPersistentDOMEventListener("click", new L("pilot-bubble"), false);
        // Capture runs from document to div, then span's bubbling listener, then bubbling back up,
        // with the pilot's persistent listener last. span's own capture listener is not called at
        // the target.
        doc.processEvent(1, span);
        assertEquals("[doc-capture, div-capture, span, div-bubble, doc-bubble, pilot-bubble]", order.toString());

        order.clear();
        div.addEventListener("focus", new L("div-capture"), true);
        div.addEventListener("focus", new L("div-bubble"), false);
        // This dispatch reaches only div's capture listener and nothing bubbles. In the next
        // dispatch, stop halts propagation, yet after-stop on the same node still runs while div,
        // document and pilot are skipped.
        doc.processEvent(21, span);
        span.addEventListener("click", new L("stop"), false);
        span.addEventListener("click", new L("after-stop"), false);
        doc.processEvent(1, span);
        assertEquals("[div-capture, doc-capture, div-capture, span, stop, after-stop]", order.toString());

        order.clear();
        doc.addEventListener("DOMAttrModified", new L("attr"), true);
        doc.addEventListener("DOMNodeInserted", new L("inserted"), true);
        // setAttribute fires DOMAttrModified with name class and value big. appendChild fires
        // DOMNodeInserted, whose attribute name and value read null.
        span.setAttribute("class", "big");
        div.appendChild(doc.createTextNode("t"));
        assertEquals("[attr:class=big, inserted:null=null]", order.toString());
    }
}
