package ice.pilots.html4;

import java.util.Hashtable;

import org.w3c.dom.DOMException;

/**
 * The DOM implementation of the HTML pilot: it makes the documents and keeps the element and
 * attribute id tables (the HTML 4.01 element and attribute indexes in alphabetical order from 1;
 * attribute ids past 119 are the engine's own).
 */
public class DOM {

    static final String[] ELEMENTS = (" A ABBR ACRONYM ADDRESS APPLET AREA B BASE BASEFONT BDO"
        + " BIG BLOCKQUOTE BODY BR BUTTON CAPTION CENTER CITE CODE COL COLGROUP DD DEL DFN DIR"
        + " DIV DL DT EM FIELDSET FONT FORM FRAME FRAMESET H1 H2 H3 H4 H5 H6 HEAD HR HTML I"
        + " IFRAME IMG INPUT INS ISINDEX KBD LABEL LEGEND LI LINK MAP MENU META NOFRAMES NOSCRIPT"
        + " OBJECT OL OPTGROUP OPTION P PARAM PRE Q S SAMP SCRIPT SELECT SMALL SPAN STRIKE STRONG"
        + " STYLE SUB SUP TABLE TBODY TD TEXTAREA TFOOT TH THEAD TITLE TR TT U UL VAR").split(" ");

    static final String[] ATTRIBUTES = (" abbr accept-charset accept accesskey action align"
        + " alink alt archive axis background bgcolor border cellpadding cellspacing char charoff"
        + " charset checked cite class classid clear code codebase codetype color cols colspan"
        + " compact content coords data datetime declare defer dir disabled enctype face for"
        + " frame frameborder headers height href hreflang hspace http-equiv id ismap label lang"
        + " language link longdesc marginheight marginwidth maxlength media method multiple name"
        + " nohref noresize noshade nowrap object onblur onchange onclick ondblclick onfocus"
        + " onkeydown onkeypress onkeyup onload onmousedown onmousemove onmouseout onmouseover"
        + " onmouseup onreset onselect onsubmit onunload profile prompt readonly rel rev rows"
        + " rowspan rules scheme scope scrolling selected shape size span src standby start style"
        + " summary tabindex target text title type usemap valign value valuetype version vlink"
        + " vspace width onabort onerror onscroll onresize").split(" ");

    // Element ids the parser and the element classes name.
    static final int A = 1, AREA = 6, BASE = 8, BODY = 13, BUTTON = 15, CAPTION = 16, DD = 22,
        DL = 27, DT = 28, FORM = 32, FRAMESET = 34, HEAD = 41, HTML = 43, IFRAME = 45, INPUT = 47,
        LI = 53, MAP = 55, META = 57, OBJECT = 60, OPTGROUP = 62, OPTION = 63, P = 64, PRE = 66,
        SCRIPT = 70, SELECT = 71, STYLE = 76, TABLE = 79, TBODY = 80, TD = 81, TEXTAREA = 82,
        TFOOT = 83, TH = 84, THEAD = 85, TITLE = 86, TR = 87;

    private static final Hashtable elementIds = index(ELEMENTS);
    private static final Hashtable attributeIds = index(ATTRIBUTES);
    private static final Hashtable elementSets = new Hashtable();
    private static final DOM instance = new DOM();

    private static Hashtable index(String[] names) {
        Hashtable table = new Hashtable();
        for (int i = 1; i < names.length; i++) {
            table.put(names[i], new Integer(i));
        }
        return table;
    }

    /** The element id of an HTML tag name in any case, or 0. */
    static int tagId(String name) {
        Integer id = (Integer) elementIds.get(name.toUpperCase());
        return id == null ? 0 : id.intValue();
    }

    /** The attribute id of a lower-case attribute name, or 0. */
    static int attrId(String name) {
        Integer id = (Integer) attributeIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    /** Whether the id is in the blank-separated list of element names. */
    static boolean among(int id, String names) {
        boolean[] set = (boolean[]) elementSets.get(names);
        if (set == null) {
            set = new boolean[ELEMENTS.length];
            String[] list = names.split(" ");
            for (int i = 0; i < list.length; i++) {
                set[tagId(list[i])] = true;
            }
            set[0] = false;
            elementSets.put(names, set);
        }
        return set[id];
    }

    /** The exception of the W3C methods the pilot does not implement. */
    static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }

    static DOM getInstance(StormData sdata) {
        return instance;
    }

    /** @param html true for an HTML document, false for an XML one. */
    DDocument createDDocument(ThePilot pilot, boolean html) {
        return new DDocument(this, pilot, html);
    }
}
