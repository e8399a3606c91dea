/*
 * Computes each element's style by the cascade. build() must run first: it puts the rules of the
 * default sheet, the user sheet and the page's STYLE and LINK sheets into one array, split at
 * userStart and authorStart. computeStyle then tests every rule's selector against the element and
 * adds the matching declarations, the presentational hints and the style attribute as Entry
 * objects. It sorts the entries by their key and applies them through cascade for the plain style,
 * for each combination of states, and for :before and :after. Linked sheets are cached by URL
 * until the document element changes.
 */
package ice.pilots.html4;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Gathers the style sheets of a document and computes the style of its elements: the default,
 * user and document sheets, the presentational attributes and style="", by the cascade of
 * CSS 2 (origin and !important, then specificity, then order).
 */
class CSSMatcher {

    /** A declaration that applies to an element, with its place in the cascade. */
    private static final class Entry implements Comparable {
        final CSSDecl decl;
        /** level << 48 | specificity << 20 | order */
        final long key;
        /**
         * The state bits the selector requires; the entry applies only under a mask that has all
         * of them.
         */
        final int states;
        /**
         * The pseudo-element the selector names, 0 for the element itself; cascade takes an entry
         * only when this equals the one asked for.
         */
        final int pseudoElement;

        Entry(CSSDecl decl, long key, int states, int pseudoElement) {
            this.decl = decl;
            this.key = key;
            this.states = states;
            this.pseudoElement = pseudoElement;
        }

        /**
         * Sorting by key alone orders entries by level, then specificity, then arrival. Entries
         * applied later write over earlier ones, so the last in this order wins.
         */
        public int compareTo(Object o) {
            return Long.compare(key, ((Entry) o).key);
        }
    }

    /** Origins, in the order the cascade weighs their normal declarations. */
    private static final int DEFAULT = 0, USER = 1, HINTS = 2, AUTHOR = 3;
    /**
     * Its entries run in a pass of their own before all others in cascade.
     */
    private static final int FONT_SIZE = CSSLookup.property("font-size");
    /**
     * Indexed top, right, bottom, left, as are the widths and styles arrays in cascade.
     */
    private static final int[] BORDER_WIDTHS = {CSSLookup.property("border-top-width"),
        CSSLookup.property("border-right-width"), CSSLookup.property("border-bottom-width"),
        CSSLookup.property("border-left-width")};
    private static final int FONT = DOM.tagId("FONT"), LINK = DOM.tagId("LINK"), OL = DOM.tagId("OL");

    /**
     * Only "print" or "screen"; it decides which media-restricted elements and rules apply.
     */
    private final String medium;
    private final StormData sdata;
    private final DDocument doc;
    /** The rules of the default sheet, then from userStart the user's, from authorStart the page's. */
    private DStyleSheet.Rule[] rules = new DStyleSheet.Rule[0];
    private int userStart;
    private int authorStart;
    /** The linked style sheets of the page read so far, by URL; a new page reads them again. */
    private final Hashtable linked = new Hashtable();
    /**
     * Compared by identity with the current document element to tell whether the cache still
     * holds.
     */
    private Object linkedPage;

    /** @param media "screen", "print" or "none" (no toolkit), which is styled as a screen */
    CSSMatcher(String media, StormData sdata, DDocument doc) {
        this.medium = media.equals("print") ? "print" : "screen";
        this.sdata = sdata;
        this.doc = doc;
    }

    /** Gathers the rules of the style sheets, the document's in the order they stand. */
    void build() {
        // The default rules come first, so any index below user belongs to the default origin and
        // any index below author to the user.
        Vector all = new Vector(CSSManager.getDefaultStyle(sdata).rules);
        int user = all.size();
        all.addAll(CSSManager.getUserStyle(sdata).rules);
        int author = all.size();
        if (linkedPage != doc.getDocumentElement()) {
            linked.clear();
            linkedPage = doc.getDocumentElement();
        }
        // Elements are walked in document order, so a later sheet's rules get higher indices and
        // win ties in the cascade.
        for (DNode n = doc.following(doc); n != null; n = n.following(doc)) {
            // Outside HTML mode every node is skipped, and only the default and user sheets apply.
            DElement e = n instanceof DElement && doc.htmlMode ? (DElement) n : null;
            String media = e == null ? null : e.getAttribute("media");
            String type = e == null ? null : e.getAttribute("type");
            // A missing media or type attribute passes. A media list without this medium, or a
            // type other than text/css, skips the element.
            if (e == null || (media != null && !DStyleSheet.media(media, medium))
                || (type != null && !type.trim().equalsIgnoreCase("text/css"))) {
                continue;
            }
            // Padding with blanks lets indexOf find whole words. For example, "Alternate
            // Stylesheet" is skipped, and a missing rel becomes " null ", which matches nothing.
            String rel = " " + String.valueOf(e.getAttribute("rel")).toLowerCase() + " ";
            String href = e.getAttribute("href");
            if (e.tagId == DOM.STYLE) {
                DStyleSheet sheet = new DStyleSheet(sdata);
                // STYLE contents are parsed afresh on each build, not cached.
                sheet.parse(e.getTextContent(), null, medium, doc, 0);
                all.addAll(sheet.rules);
            }
            else if (e.tagId == LINK && href != null && rel.indexOf(" stylesheet ") >= 0
                     && rel.indexOf(" alternate ") < 0) {
                String url = doc.resolveUrl(href);
                DStyleSheet sheet = (DStyleSheet) linked.get(url);
                if (sheet == null) {
                    sheet = new DStyleSheet(sdata);
                    String text = DStyleSheet.read(doc, url);
                    // A sheet that cannot be read is parsed as empty and still cached, so it is
                    // not fetched again for this page.
                    sheet.parse(text == null ? "" : text, url, medium, doc, 0);
                    linked.put(url, sheet);
                }
                all.addAll(sheet.rules);
            }
        }
        // The array and both bounds are replaced together at the end, so computeStyle never sees a
        // mix of old and new rules.
        rules = new DStyleSheet.Rule[all.size()];
        all.copyInto(rules);
        userStart = user;
        authorStart = author;
    }

    CSSBox createCSSBox(DElement elem, CSSBox parent, CSSLayout layout) {
        CSSAttribs css = computeStyle(elem, parent == null ? null : parent.css, layout.getLayoutZoom(),
                                      layout.dynamicStyles);
        // An element with display none gets no box; null tells the caller so.
        if (css.display == CSSLookup.NONE) {
            return null;
        }
        return CSSBox.createBox(elem, css, parent, layout);
    }

    /**
     * The style of elem at the zoom, whose parent element has the style parent (null for the
     * root). When rules for its :hover, :active or :focus states match it, the styles of the
     * states go to dynamicStyles as a CSSAttribs[8] indexed by the CSSLayout.PSEUDO_* bits of
     * the states; 0 is the plain style, and a state no rule names shares the style without it.
     */
    CSSAttribs computeStyle(DElement elem, CSSAttribs parent, int zoom, Hashtable dynamicStyles) {
        Vector entries = new Vector();
        int states = 0;
        int pseudoElements = 0;
        for (int i = 0; i < rules.length; i++) {
            DStyleSheet.Rule rule = rules[i];
            // Only the rightmost compound selector may carry states or a pseudo-element; matches
            // rejects them further left.
            if (matches(rule.selector, elem, true)) {
                states |= rule.selector.states;
                pseudoElements |= rule.selector.pseudoElement;
                // The origin follows from the rule's index: below userStart is default, below
                // authorStart is user, and the rest is author.
                add(entries, rule.decls, i < userStart ? DEFAULT : i < authorStart ? USER : AUTHOR,
                    rule.specificity, rule.selector.states, rule.selector.pseudoElement);
            }
        }
        if (doc.htmlMode) {
            hints(elem, entries);
        }
        String style = elem.getAttribute("style");
        if (style != null) {
            // The style attribute counts as author origin with specificity 0xffffff, above any
            // selector's, so it beats every normal author rule.
            add(entries, DStyleSheet.parseDeclarations(sdata, style, null), AUTHOR, 0xffffff, 0, 0);
        }
        Collections.sort(entries);
        CSSAttribs css = cascade(entries, 0, 0, parent, zoom);
        if (states != 0) {
            CSSAttribs[] variants = new CSSAttribs[8];
            variants[0] = css;
            // Take states = 3 as an example. Mask 3 is cascaded, because all its bits are named.
            // Mask 5 gives 5 & 3 = 1, which is not 5, so it reuses variants[1], since the bit 4
            // changes nothing.
            for (int mask = 1; mask < 8; mask++) {
                // states no rule names share the style without them
                variants[mask] = (mask & states) == mask ? cascade(entries, mask, 0, parent, zoom)
                    : variants[mask & states];
            }
            dynamicStyles.put(elem, variants);
        }
        if ((pseudoElements & CSSLayout.PSEUDO_BEFORE) != 0) {
            // A pseudo-element inherits from the element's own style and is dropped when no
            // content was set.
            css.before = cascade(entries, 0, CSSLayout.PSEUDO_BEFORE, css, zoom);
            css.before = css.before.content == null ? null : css.before;
        }
        if ((pseudoElements & CSSLayout.PSEUDO_AFTER) != 0) {
            css.after = cascade(entries, 0, CSSLayout.PSEUDO_AFTER, css, zoom);
            css.after = css.after.content == null ? null : css.after;
        }
        return css;
    }

    private void add(Vector entries, CSSDecl decls, int origin, int specificity, int states, int pseudo) {
        for (CSSDecl d = decls; d != null; d = d.next) {
            // important user declarations weigh most, then important author ones
            long level = !d.important || origin < USER ? origin : origin == USER ? 5 : 4;
            // The order field is the running entry count, placed below bit 20. For example, an
            // author rule of specificity 0x10 that is the sixth entry gets 3 << 48 | 0x10 << 20 |
            // 5. The style attribute's 0xffffff << 20 still fits below bit 48.
            entries.addElement(new Entry(d, level << 48 | (long) specificity << 20 | entries.size(),
                                         states, pseudo));
        }
    }

    /** Applies the entries of the states and pseudo-element in order, font-size first for em. */
    private CSSAttribs cascade(Vector entries, int mask, int pseudo, CSSAttribs parent, int zoom) {
        // The root starts from the zoom; any other element starts from the parent style it
        // inherits.
        CSSAttribs css = parent == null ? new CSSAttribs(sdata, zoom) : new CSSAttribs(sdata, parent);
        boolean[] applied = new boolean[CSSLookup.PROPERTIES.length];
        // Pass 0 applies only font-size and pass 1 everything else, so lengths in em use the
        // element's new font size.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < entries.size(); i++) {
                Entry e = (Entry) entries.elementAt(i);
                // An entry applies when its required states are a subset of mask. With mask 0,
                // only entries without states apply.
                if (e.pseudoElement == pseudo && (e.states & ~mask) == 0
                    && (e.decl.id == FONT_SIZE) == (pass == 0)) {
                    CSSLookup.apply(css, e.decl, zoom, parent);
                    applied[e.decl.id] = true;
                }
            }
        }
        // A side takes the medium width when it has a style and no width, none without a style.
        int[] widths = {css.border_top_width, css.border_right_width, css.border_bottom_width,
                        css.border_left_width};
        int[] styles = {css.border_top_style, css.border_right_style, css.border_bottom_style,
                        css.border_left_style};
        for (int s = 0; s < 4; s++) {
            // Without a style, or with hidden, the width is 0. With a style but no declared width,
            // it is 3 scaled by zoom over 256: 3 at zoom 256, 6 at 512.
            widths[s] = styles[s] == CSSLookup.NONE || styles[s] == CSSLookup.HIDDEN ? 0
                : applied[BORDER_WIDTHS[s]] ? widths[s] : Math.round(3 * zoom / 256f);
        }
        css.border_top_width = widths[0];
        css.border_right_width = widths[1];
        css.border_bottom_width = widths[2];
        css.border_left_width = widths[3];
        return css;
    }

    private boolean matches(DStyleSheet.Selector sel, DElement e, boolean subject) {
        // subject is false for ancestors and siblings, where states and pseudo-elements never
        // match.
        if ((!subject && (sel.states != 0 || sel.pseudoElement != 0))
            || (sel.tag != null && !(doc.htmlMode ? sel.tag.equalsIgnoreCase(e.getNodeName())
                                                  : sel.tag.equals(e.getNodeName())))) {
            return false;
        }
        // Conditions come in triples: a kind character, a name, and a wanted value.
        for (int i = 0; i < sel.conditions.length; i += 3) {
            char kind = sel.conditions[i].charAt(0);
            String name = sel.conditions[i + 1];
            String want = sel.conditions[i + 2];
            // In HTML mode, id and class are read by numeric attribute ids; otherwise by their
            // names.
            String value = kind == '#' || kind == '.' ? (doc.htmlMode ? e.getAttribute(kind == '#' ? 50 : 21)
                : e.getAttribute(kind == '#' ? "id" : "class")) : e.getAttribute(name);
            boolean ok;
            switch (kind) {
                case '#':
                    // The id must equal the selector's name; a missing id never matches.
                    ok = name.equals(value);
                    break;
                case '=':
                    ok = want.equals(value);
                    break;
                case '.':
                case '~':
                    // A class tests the selector's name, and ~= tests the wanted value, as one
                    // blank-separated word.
                    ok = value != null && hasWord(value, kind == '.' ? name : want);
                    break;
                case '|':
                    // For example, a wanted "en" matches "en" and "en-US" but not "english".
                    ok = value != null && (value.equals(want) || value.startsWith(want + "-"));
                    break;
                case '[':
                    ok = value != null;
                    break;
                // Any pseudo-class other than link and first-child fails to match.
                default:
                    // :link is an A with an href, :first-child has no element before it
                    ok = name.equals("link") ? e.tagId == DOM.A && e.getAttribute(46) != null
                        : name.equals("first-child") && previousElement(e) == null;
            }
            if (!ok) {
                return false;
            }
        }
        // Matching runs right to left: this compound is satisfied, so the part to its left is
        // tested against a neighbour or an ancestor.
        DStyleSheet.Selector left = sel.left;
        if (left == null) {
            return true;
        }
        // The + combinator tests only the element right before, ignoring text between.
        if (sel.combinator == '+') {
            DElement before = previousElement(e);
            return before != null && matches(left, before, false);
        }
        // A descendant selector may match any ancestor element, while > stops after the parent.
        // The walk ends at the first parent that is not an element.
        for (DNode a = e.parent; a instanceof DElement; a = a.parent) {
            if (matches(left, (DElement) a, false)) {
                return true;
            }
            if (sel.combinator == '>') {
                return false;
            }
        }
        return false;
    }

    /** Whether the blank-separated list has the word. */
    private static boolean hasWord(String list, String word) {
        // Each hit must have a blank or the end on both sides. For example, in "ab b", the hit for
        // "b" at 1 fails, and the one at 3 succeeds.
        for (int at = list.indexOf(word); at >= 0; at = list.indexOf(word, at + 1)) {
            int end = at + word.length();
            if ((at == 0 || list.charAt(at - 1) <= ' ') && (end == list.length() || list.charAt(end) <= ' ')) {
                return true;
            }
        }
        return false;
    }

    private static DElement previousElement(DNode n) {
        // Text and other non-element siblings are skipped; null means no element sibling comes
        // before.
        for (n = n.prev; n != null && !(n instanceof DElement); n = n.prev) {
        }
        return (DElement) n;
    }

    /** The HTML 4 presentational attributes, as declarations that any style sheet overrides. */
    private void hints(DElement e, Vector entries) {
        Vector decls = new Vector();
        hint(decls, "background-color", color(e.getAttribute("bgcolor")));
        hint(decls, "background-image", e.getAttribute("background") == null ? null
             : "url(\"" + e.getAttribute("background") + "\")");
        if (e.tagId == DOM.BODY) {
            hint(decls, "color", color(e.getAttribute("text")));
        }
        // Links take the colour of the body's link attribute.
        if (e.tagId == DOM.A && e.getAttribute("href") != null && doc.body != null) {
            hint(decls, "color", color(doc.body.getAttribute("link")));
        }
        if (e.tagId == FONT) {
            hint(decls, "color", color(e.getAttribute("color")));
            hint(decls, "font-family", e.getAttribute("face"));
            String size = e.getAttribute("size");
            if (size != null) {
                // A signed size counts from 3. For example, "5" picks index 4, x-large. Values
                // below 1 set nothing, and anything above 7 stays xx-large.
                int n = CSSUtil.parseInt(size, 0) + (size.trim().matches("[-+].*") ? 3 : 0);
                hint(decls, "font-size", n < 1 ? null
                     : "x-small small medium large x-large xx-large xx-large".split(" ")[Math.min(n, 7) - 1]);
            }
        }
        String align = e.getAttribute("align");
        if (align != null && DOM.among(e.tagId, "IMG TABLE OBJECT APPLET IFRAME")) {
            // Only left and right become float; other values set nothing here, except center on a
            // TABLE.
            hint(decls, "float", align.matches("(?i)left|right") ? align : null);
            if (e.tagId == DOM.TABLE && align.equalsIgnoreCase("center")) {
                hint(decls, "margin-left", "auto");
                hint(decls, "margin-right", "auto");
            }
        }
        else if (align != null) {
            // On other elements, align passes straight through as text-align.
            hint(decls, "text-align", align);
        }
        hint(decls, "vertical-align", e.getAttribute("valign"));
        // COL and COLGROUP take no width or height hint.
        if (!DOM.among(e.tagId, "COL COLGROUP")) {
            hint(decls, "width", length(e.getAttribute("width")));
            hint(decls, "height", length(e.getAttribute("height")));
        }
        String border = e.getAttribute("border");
        if (border != null && DOM.among(e.tagId, "TABLE IMG OBJECT")) {
            // A negative width is clamped to 0. Tables get an outset border, and images and
            // objects a solid one.
            int width = Math.max(0, CSSUtil.parseInt(border, 1));
            hint(decls, "border", width + "px " + (e.tagId == DOM.TABLE ? "outset" : "solid"));
        }
        if (DOM.among(e.tagId, "TD TH")) {
            DNode table = e.parent;
            // The nearest TABLE ancestor decides whether its cells get borders.
            while (table != null && table.tagId != DOM.TABLE) {
                table = table.parent;
            }
            border = table == null ? null : ((DElement) table).getAttribute("border");
            // Any cell of a table whose border is above 0 gets a 1px inset border.
            if (border != null && CSSUtil.parseInt(border, 1) > 0) {
                hint(decls, "border", "1px inset");
            }
        }
        String type = e.getAttribute("type");
        if (type != null && DOM.among(e.tagId, "OL UL LI")) {
            // The type's position among the HTML words indexes the CSS names, so "i" becomes
            // lower-roman. An unknown type sets nothing.
            int place = CSSLookup.indexOf("1 a A i I disc circle square", type.trim());
            hint(decls, "list-style-type", place < 0 ? null : ("decimal lower-alpha upper-alpha"
                + " lower-roman upper-roman disc circle square").split(" ")[place]);
        }
        if (e.tagId == OL && e.getAttribute("start") != null) {
            // The counter is reset to one less than start, so with start 5 the first item counts
            // 5.
            hint(decls, "counter-reset", "list-item " + (CSSUtil.parseInt(e.getAttribute("start"), 1) - 1));
        }
        for (int i = 0; i < decls.size(); i++) {
            // Hints sit at their own origin with specificity 0, so any user or author rule
            // overrides them.
            add(entries, (CSSDecl) decls.elementAt(i), HINTS, 0, 0, 0);
        }
    }

    private void hint(Vector decls, String name, String value) {
        if (value != null) {
            // Name and value are joined in one buffer and passed with their offsets and lengths. A
            // declaration that does not parse is dropped.
            char[] chars = (name + value).toCharArray();
            CSSDecl d = CSSLookup.parseDeclaration(sdata, chars, 0, name.length(), name.length(),
                                                   value.length());
            if (d != null) {
                decls.addElement(d);
            }
        }
    }

    /** An HTML colour: a CSS one, or six hex digits without #. */
    private static String color(String value) {
        // For example, "ff0000" becomes "#ff0000", while "red" or "#f00" pass unchanged.
        return value == null ? null : value.trim().matches("[0-9a-fA-F]{6}") ? "#" + value.trim() : value;
    }

    /** An HTML length: pixels, or a percentage. */
    private static String length(String value) {
        // For example, "100" becomes "100px" and "50%" stays as it is. Anything else, such as
        // "12em", gives null, so no hint is set.
        return value == null ? null : value.trim().matches("\\d+") ? value.trim() + "px"
            : value.trim().matches("\\d+%") ? value.trim() : null;
    }
}
