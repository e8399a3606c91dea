/*
 * Loads HTML pages through the lexer and DOM builder the pilot uses and builds a CSSMatcher for
 * screen media over the page's sheets. It then computes each element's style from its parent's and
 * checks the cascade field by field. External sheets come from a local HttpServer on a free port,
 * and the dynamic table gathers the extra styles computeStyle makes for pseudo-class states. load
 * must run before any style lookup; after each test the server, if started, is stopped and the
 * StormBase disposed.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.PilotAccess;
import ice.storm.StormBase;
import ice.storm.Viewport;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class CSSStyleTest {

    /**
     * Owns the viewport and pilot attached in load, and is disposed after each test.
     */
    private final StormBase base = new StormBase();
    private final StormData sdata = StormData.get(base);
    /**
     * Filled by computeStyle, keyed by element, with an array of styles indexed by pseudo-class
     * bit sets.
     */
    private final Hashtable dynamic = new Hashtable();
    /**
     * Only the first test starts a server, hence the null check on teardown.
     */
    private HttpServer server;
    private DDocument doc;
    private CSSMatcher matcher;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        base.dispose();
    }

    /** Parses the page as the pilot does, for a document at url, and gathers its sheets. */
    private void load(String url, String page) throws Exception {
        ThePilot pilot = new ThePilot();
        Viewport viewport = new Viewport(base, "css");
        // Relative hrefs such as site.css, and the images named inside fetched sheets, resolve
        // against this base URL.
        viewport.setBaseUrl(url);
        PilotAccess.attach(pilot, base, viewport);
        doc = DOM.getInstance(sdata).createDDocument(pilot, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setInputStream(new ByteArrayInputStream(page.getBytes("UTF-8")), "UTF-8");
        lex.parse();
        // The matcher is built after parsing so it finds the link and style elements; it also
        // takes in the user sheet.
        matcher = new CSSMatcher("screen", sdata, doc);
        matcher.build();
    }

    /** The style of the element as the layout computes it, parents first. */
    private CSSAttribs style(DNode n) {
        // The recursion ends at the document node, which is not a DElement and gives null. The
        // root is therefore computed without a parent, and each child inherits from a freshly
        // computed parent.
        return n instanceof DElement ? matcher.computeStyle((DElement) n, style(n.parent), 256, dynamic) : null;
    }

    private DElement tag(String name, int i) {
        return (DElement) doc.getElementsByTagName(name).item(i);
    }

    private CSSAttribs style(String name, int i) {
        return style(tag(name, i));
    }

    /**
     * Answers every request under path with text, as a 200 text/css response of exact length.
     */
    private void serve(final String path, final String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/css");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void pageTakesItsStyleFromEverySheetAndAttribute() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the page URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The p.note rule lives only in more.css, so its results show the @import was followed
        // relative to site.css.
        serve("/site.css", "@import url(more.css);\n.box { position: absolute; left: 30px; top: 2em }");
        serve("/more.css", "p.note { margin: 10px 20px; padding: 1em; background: url(dot.png) no-repeat fixed }");
        server.start();
        // This user rule's !important color beats the author's blue for h1, giving olive
        // (0x808000). Its plain font-family loses to the author's font shorthand.
        ThePilot.getUserStyleSheet(base).insertRule("h1 { color: olive !important; font-family: serif }", 0);
        load("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html",
            "<html><head><link rel=stylesheet href=site.css><style>\n"
            + "body { color: #336 } h1 { color: blue; font: bold 24px NoSuchFace, monospace }\n"
            + ".gone { display: none } .hid { visibility: hidden }\n"
            + "a:hover { color: red } a:focus { background-color: yellow }\n"
            + "li:before { content: counter(list-item) \". \" }</style></head>\n"
            + "<body bgcolor=ffffee text=green><h1>T</h1><p class=note style='float: right'>x</p>"
            + "<div class=box>b</div><span class=gone>g</span><em class=hid>h</em><a href=x.html>l</a>"
            + "<ol start=3><li>a<li>b</ol></body></html>");

        // #336 expands to 0x333366 and wins over text=green, and bgcolor=ffffee without # still
        // becomes the background. No page rule sets the 8 px left margin.
        CSSAttribs body = style("body", 0);
        assertEquals(new Color(0x333366), body.color);
        assertEquals(new Color(0xffffee), body.background_color);
        assertEquals(8, body.margin_left);
        CSSAttribs h1 = style("h1", 0);
        assertEquals(new Color(0x808000), h1.color);
        // The font shorthand gives 24 px and bold as 700. NoSuchFace stays in the list, but the
        // tested font falls back to monospace, which AWT calls Monospaced.
        assertEquals(24, h1.font_size);
        assertEquals(700, h1.font_weight);
        assertEquals(Arrays.asList("NoSuchFace", "monospace"), Arrays.asList(h1.font_family));
        assertEquals(new Font("Monospaced", Font.BOLD, 24), h1.getTestedFont("T"));

        // margin: 10px 20px sets top and bottom to 10 and the sides to 20. The 1em padding and the
        // 2em top below both come out at 16 px per em.
        CSSAttribs p = style("p", 0);
        assertEquals(10, p.margin_top);
        assertEquals(20, p.margin_left);
        assertEquals(16, p.padding_bottom);
        assertEquals(CSSLookup.value("right"), p.floating);
        // dot.png resolves against more.css, the sheet that names it.
        assertTrue(((String) p.background_image).endsWith("/dot.png"));
        assertEquals(4, p.background_params);
        CSSAttribs box = style("div", 0);
        assertEquals(126, box.position);
        assertEquals(30, box.left);
        assertEquals(32, box.top);
        assertEquals(CSSLookup.NONE, style("span", 0).display);
        // visibility: hidden shows as bit 0 of misc being clear.
        assertEquals(0, style("em", 0).misc & 1);

        CSSAttribs a = style("a", 0);
        // Hover alone and hover with active both take the :hover color, and focus gets its own
        // background. Active has no rule, so it reuses the very object of the plain style.
        CSSAttribs[] states = (CSSAttribs[]) dynamic.get(tag("a", 0));
        assertEquals(Color.blue, a.color);
        assertEquals(Color.red, states[CSSLayout.PSEUDO_HOVER].color);
        assertEquals(Color.red, states[CSSLayout.PSEUDO_HOVER | CSSLayout.PSEUDO_ACTIVE].color);
        assertEquals(Color.yellow, states[CSSLayout.PSEUDO_FOCUS].background_color);
        assertSame(a, states[CSSLayout.PSEUDO_ACTIVE]);
        assertNull(a.background_color);

        // the boxes of the list run its counters through CSSLayout as these calls do
        CSSCounters counters = new CSSCounters();
        // Under ol start=3 the two increments, one per item, bring list-item to 4. The nested
        // lower-roman form with separator . renders it as iv.
        counters.resetCounters(style("ol", 0).counter_reset);
        CSSAttribs li = style("li", 0);
        counters.updateCounters(li.before.content);
        counters.incCounters(li.counter_increment);
        counters.incCounters(style("li", 1).counter_increment);
        // Element 0 of the content is the counter and element 1 the quoted string.
        assertEquals(". ", li.before.content.elementAt(1));
        assertEquals("4", counters.getCounterValue("list-item", false, null, li.list_style_type));
        assertEquals("iv", counters.getCounterValue("list-item", true, ".", CSSLookup.value("lower-roman")));

        // ice.pilots.html4.documentFocusOutline as CSSLayout.checkDocumentFocusOutline reads it
        char[] outline = "outline: 2px red".toCharArray();
        CSSAttribs focus = new CSSAttribs(sdata, 256);
        // Offsets 0 and 7 mark the name, and 9 and 7 the value 2px red within the 16 chars. The
        // parsed declarations form a chain linked by next, applied one by one.
        for (CSSDecl d = CSSLookup.parseDeclaration(sdata, outline, 0, 7, 9, 7); d != null; d = d.next) {
            CSSLookup.apply(focus, d, 256, null);
        }
        assertEquals(2, focus.outline_width);
        assertEquals(Color.red, focus.outline_color);
    }

    @Test
    public void cascadeWeighsSpecificityImportanceAndInheritance() throws Exception {
        // No server is needed, since the page has only an inline sheet.
        load("http://127.0.0.1/page.html", "<html><head><style>\n"
            + "div p { color: green } #x { color: red } p.a { color: blue }\n"
            + "p { font-size: 20px; word-spacing: 12px !important } p.a { word-spacing: 3px }\n"
            + "div { font-size: 10px; margin: 1px 2px 3px; border: 2px solid; color: gray; color: 12px }\n"
            + "b { margin: inherit; font: italic 2em/1.5 serif; background: left #fff }\n"
            + "@media print { span { color: black } } span:unknown, span { color: black } i { color: \"\n"
            + "</style></head><body><div><p id=x class=a>t<b>b</b></p><p style='color: navy' id=x>u</p>"
            + "<span style='visibility: hidden'><i>v</i></span></div></body></html>");
        CSSAttribs div = style("div", 0);
        // color: 12px is invalid and dropped, so the earlier gray stands. With three margin
        // values, the right one (2) is mirrored to the left.
        assertEquals(Color.gray, div.color);
        assertEquals(2, div.margin_right);
        assertEquals(2, div.margin_left);
        assertEquals(3, div.margin_bottom);
        assertEquals(2, div.border_left_width);
        assertEquals(CSSLookup.value("solid"), div.border_bottom_style);
        // border: 2px solid sets no color, so the border color stays null; body has no border at
        // all.
        assertNull(div.border_top_color);
        assertEquals(0, style("body", 0).border_top_width);

        CSSAttribs p = style("p", 0);
        // #x outranks both div p and p.a, so p is red. The !important 12 px word-spacing beats the
        // more specific p.a 3 px.
        assertEquals(Color.red, p.color);
        assertEquals(20, p.font_size);
        assertEquals(12, p.word_spacing);
        // The second p's style attribute (navy) beats its #x rule.
        assertEquals(new Color(0x000080), style("p", 1).color);
        CSSAttribs b = style("b", 0);
        // b inherits red from p, and margin: inherit copies p's top margin of 22. 2em of p's 20 px
        // gives 40, and a 1.5 line height gives 60.
        assertEquals(Color.red, b.color);
        assertEquals(22, b.margin_top);
        assertEquals(40, b.font_size);
        assertEquals(60, b.line_height);
        assertEquals(CSSLookup.value("italic"), b.font_style);
        // background: left #fff gives white and a left position, with the vertical value 50 and
        // both low bits of percentage_flag set.
        assertEquals(Color.white, b.background_color);
        assertEquals(3, b.percentage_flag & 3);
        assertEquals(50, b.background_y);
        // The print rule and the rule whose selector list holds :unknown are both dropped, and the
        // unfinished string spoils nothing i can take. i therefore inherits gray from div and
        // hidden visibility from span.
        CSSAttribs i = style("i", 0);
        assertEquals(0x20, i.misc & 0x21);
        assertEquals(Color.gray, i.color);
    }
}
