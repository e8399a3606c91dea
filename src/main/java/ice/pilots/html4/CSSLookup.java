/*
 * Turns the text of one CSS declaration into CSSDecl records and writes such records onto a
 * computed style (CSSAttribs). PROPERTIES and VALUES give each property and value its id by its
 * place in the list. The static block builds three tables from strings: what each longhand
 * accepts, how each shorthand splits into longhands, and the CSSAttribs field of each property,
 * found by reflection. parseDeclaration strips !important and cuts the value into terms; expand
 * checks the terms against the accepts specs and splits a shorthand into a chain of longhand
 * declarations linked by next. apply takes one such declaration at a time: it turns lengths into
 * pixels at the zoom, resolves inherit from the parent style and records percentages in
 * percentage_flag.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS property and value tables, the parsing of one declaration and its application to a
 * computed style.
 */
class CSSLookup {

    /**
     * Property ids: the CSS 2 visual properties in alphabetical order from 1, except the ids the
     * pilot names, which stand in their places: 5 background-color, 33 color, 39 display,
     * 46 float, 51 font-size, 52 left, 74 height, 94 top, 97 visibility, 100 position, 102 width.
     */
    static final String[] PROPERTIES = (" background background-attachment background-image"
        + " background-position background-color background-repeat border border-bottom"
        + " border-bottom-color border-bottom-style border-bottom-width border-collapse border-color"
        + " border-left border-left-color border-left-style border-left-width border-right"
        + " border-right-color border-right-style border-right-width border-spacing border-style"
        + " border-top border-top-color border-top-style border-top-width border-width bottom"
        + " caption-side clear clip color content counter-increment counter-reset cursor direction"
        + " display empty-cells font font-family font-size-adjust font-stretch font-style float"
        + " font-variant font-weight letter-spacing line-height font-size left list-style"
        + " list-style-image list-style-position list-style-type margin margin-bottom margin-left"
        + " margin-right margin-top marker-offset marks max-height max-width min-height min-width"
        + " orphans outline outline-color outline-style outline-width overflow height padding"
        + " padding-bottom padding-left padding-right padding-top page page-break-after"
        + " page-break-before page-break-inside quotes right size table-layout text-align"
        + " text-decoration text-indent text-shadow text-transform unicode-bidi top vertical-align"
        + " white-space visibility widows word-spacing position z-index width").split(" ");

    /**
     * Value ids (CSSDecl.type): 1 a number, 2 to 10 the units, 11 to 15 the kinds of CSSDecl.obj,
     * 16 and 17 the separators, then the keywords in alphabetical order, except the ids the pilot
     * names: 120 visible, 121 hidden, 124 static, 125 relative, 126 absolute, 127 fixed.
     */
    static final String[] VALUES = (" # px em ex % in cm mm pt pc #color #string #url #list"
        + " #rect , / always auto avoid baseline bidi-override blink block bold bolder both bottom"
        + " capitalize center circle close-quote collapse compact crosshair dashed decimal"
        + " decimal-leading-zero default disc dotted double e-resize embed groove hand help hide"
        + " inherit inline inline-block inline-table inset inside invert italic justify large"
        + " larger left lighter line-through list-item lower-alpha lower-greek lower-latin"
        + " lower-roman lowercase ltr marker medium middle move n-resize ne-resize no-close-quote"
        + " no-open-quote no-repeat none normal nowrap nw-resize oblique open-quote outset outside"
        + " overline pointer pre repeat repeat-x repeat-y ridge right rtl run-in s-resize scroll"
        + " se-resize separate show small small-caps smaller solid square sub super sw-resize table"
        + " table-caption table-cell table-column table-column-group table-footer-group"
        + " table-header-group table-row table-row-group text visible hidden text-bottom text-top"
        + " static relative absolute fixed thick thin top transparent underline upper-alpha"
        + " upper-latin upper-roman uppercase w-resize wait x-large x-small xx-large xx-small").split(" ");

    /**
     * Both lists start with a blank, so splitting gives an empty entry at place 0; index skips it,
     * so ids start at 1 and 0 can mean an unknown name.
     */
    private static final Hashtable propertyIds = index(PROPERTIES);
    private static final Hashtable valueIds = index(VALUES);

    /**
     * These are the places of "#", the units, the object kinds and the separators in VALUES: a
     * term's type is a number or length only while it lies between NUMBER and PC.
     */
    static final int NUMBER = 1, PX = 2, EM = 3, EX = 4, PERCENT = 5, PC = 10, COLOR = 11,
        STRING = 12, URL = 13, LIST = 14, RECT = 15, COMMA = 16, SLASH = 17;
    /**
     * VISIBLE, HIDDEN, STATIC and FIXED are given as numbers rather than looked up, so they hold
     * only while those words keep those places in VALUES.
     */
    static final int AUTO = value("auto"), NONE = value("none"), NORMAL = value("normal"),
        INHERIT = value("inherit"), BLOCK = value("block"), INLINE = value("inline"),
        LIST_ITEM = value("list-item"), VISIBLE = 120, HIDDEN = 121, STATIC = 124, FIXED = 127,
        LEFT = value("left"), TOP = value("top"), BASELINE = value("baseline"),
        DISC = value("disc"), OUTSIDE = value("outside"), LTR = value("ltr"),
        SEPARATE = value("separate"), SHOW = value("show");

    /** What a property accepts: L lengths, P percentages, N numbers, C colours, U URLs, keywords. */
    private static final Hashtable accepts = new Hashtable();
    /** The longhands of the shorthands. */
    private static final Hashtable longhands = new Hashtable();
    /** The CSSAttribs field of each kept property. */
    private static final Hashtable fields = new Hashtable();
    /** The properties whose percentages CSSAttribs.percentage_flag marks, bit 0 first. */
    private static final String PERCENT_BITS = "background-x background-y bottom height left"
        + " margin-bottom margin-left margin-right margin-top max-height max-width min-height"
        + " min-width padding-bottom padding-left padding-right padding-top right text-indent"
        + " top width";
    /**
     * Top, right, bottom, left is the order of the four-value shorthands; the longhand lists and
     * SIDE_VALUES in expand rely on it.
     */
    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    /**
     * Padded with blanks because it is spliced into the table strings right after a colon and
     * before a semicolon.
     */
    private static final String BORDER_STYLES =
        " none hidden dotted dashed solid double groove ridge inset outset ";
    /**
     * The place of a keyword in this list indexes FONT_SCALES.
     */
    private static final String FONT_SIZES = "xx-small x-small small medium large x-large xx-large";
    /** The java.awt.Cursor ids in order. */
    private static final String CURSORS = "default crosshair text wait sw-resize se-resize"
        + " nw-resize ne-resize n-resize s-resize w-resize e-resize hand move";
    /**
     * Factors of the base font size for xx-small up to xx-large; medium is 1.
     */
    private static final float[] FONT_SCALES = {0.6f, 0.75f, 0.89f, 1, 1.2f, 1.5f, 2};

    static {
        // Entries of the form "name: spec", split on semicolons; in a spec the capitals L, P, N, C
        // and U stand for kinds of term and the lowercase words are the keywords allowed.
        String[] table = ("background-attachment: scroll fixed; background-color: C transparent;"
            + "background-image: U none; background-repeat: repeat repeat-x repeat-y no-repeat;"
            + "border-collapse: collapse separate; border-spacing: L; border-*-color: C transparent;"
            + "border-*-style:" + BORDER_STYLES + "; border-*-width: L thin medium thick;"
            + "*: LP auto;"  // top, right, bottom and left
            + " caption-side: top bottom left right; clear: none left right both;"
            + "color: C; direction: ltr rtl; display: inline block list-item run-in compact marker"
            + " table inline-table table-row-group table-header-group table-footer-group table-row"
            + " table-column-group table-column table-cell table-caption inline-block none;"
            + "empty-cells: show hide; float: left right none; font-size: LP " + FONT_SIZES
            + " larger smaller; font-style: normal italic oblique; font-variant: normal small-caps;"
            + "font-weight: N normal bold bolder lighter; height: LP auto; width: LP auto;"
            + "letter-spacing: L normal; word-spacing: L normal; line-height: LPN normal;"
            + "list-style-image: U none; list-style-position: inside outside; list-style-type: disc"
            + " circle square decimal decimal-leading-zero lower-roman upper-roman lower-greek"
            + " lower-alpha lower-latin upper-alpha upper-latin none; margin-*: LP auto;"
            + "max-height: LP none; max-width: LP none; min-height: LP; min-width: LP;"
            + "outline-color: C invert; outline-style:" + BORDER_STYLES + "; outline-width: L thin"
            + " medium thick; overflow: visible hidden scroll auto; padding-*: LP;"
            + "position: static relative absolute fixed; table-layout: auto fixed;"
            + "text-align: left right center justify; text-indent: LP; text-transform: capitalize"
            + " uppercase lowercase none; unicode-bidi: normal embed bidi-override; vertical-align:"
            + " baseline sub super top text-top middle bottom text-bottom; visibility: visible hidden"
            + " collapse; white-space: normal pre nowrap; z-index: N auto").split(";");
        for (int i = 0; i < table.length; i++) {
            int colon = table[i].indexOf(':');
            String name = table[i].substring(0, colon).trim();
            String spec = table[i].substring(colon + 1).trim();
            // Each entry is stored four times with the star replaced by each side; a name without
            // a star just stores the same key four times, and a bare star gives top, right, bottom
            // and left.
            for (int s = 0; s < 4; s++) {
                accepts.put(name.replaceFirst("\\*", SIDES[s]), spec);
            }
        }
        String[] shorthands = ("margin: margin-*; padding: padding-*; border-width: border-*-width;"
            + "border-style: border-*-style; border-color: border-*-color;"
            + "outline: outline-width outline-style outline-color;"
            + "background: background-color background-image background-repeat background-attachment"
            + " background-position; font: font-style font-variant font-weight font-size line-height"
            + " font-family; list-style: list-style-type list-style-position list-style-image").split(";");
        for (int i = 0; i < shorthands.length; i++) {
            int colon = shorthands[i].indexOf(':');
            String spec = shorthands[i].substring(colon + 1).trim();
            if (spec.indexOf('*') >= 0) {
                // A starred spec becomes four longhand names in side order, for example "margin-*"
                // gives margin-top, margin-right, margin-bottom, margin-left.
                spec = spec.replaceAll("\\*", "top") + " " + spec.replaceAll("\\*", "right") + " "
                    + spec.replaceAll("\\*", "bottom") + " " + spec.replaceAll("\\*", "left");
            }
            longhands.put(shorthands[i].substring(0, colon).trim(), spec.split(" "));
        }
        String border = "";
        for (int s = 0; s < 4; s++) {
            String side = "border-" + SIDES[s];
            // Each border side splits into width, style and colour, and border into all twelve,
            // side by side in that order, so in expand place i % 3 is width, style or colour.
            longhands.put(side, new String[] {side + "-width", side + "-style", side + "-color"});
            border += side + "-width " + side + "-style " + side + "-color ";
        }
        longhands.put("border", border.trim().split(" "));
        for (int i = 1; i < PROPERTIES.length; i++) {
            // The field name is the property name with underscores for hyphens; float becomes
            // floating because float is a Java keyword. Properties with no such field are left out
            // of fields, and apply drops them unless it handles them by name.
            String name = PROPERTIES[i].equals("float") ? "floating" : PROPERTIES[i].replace('-', '_');
            try {
                fields.put(PROPERTIES[i], CSSAttribs.class.getDeclaredField(name));
            }
            catch (NoSuchFieldException e) {
                // a property the pilot parses and does not keep
            }
        }
    }

    private static Hashtable index(String[] names) {
        Hashtable table = new Hashtable();
        // Starting at 1 leaves out the empty entry from the leading blank.
        for (int i = 1; i < names.length; i++) {
            table.put(names[i], new Integer(i));
        }
        return table;
    }

    /** The id of a value name, 0 if none. */
    static int value(String name) {
        // Callers rely on 0 for an unknown word; terms treats a word whose id is not above SLASH
        // as a plain string.
        Integer id = (Integer) valueIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    static int property(String name) {
        Integer id = (Integer) propertyIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    /** The place of word in the blank-separated list, -1 if it is not there. */
    static int indexOf(String list, String word) {
        // Padding both strings with blanks makes only whole words match; the place is the number
        // of blanks in list before the match. Example: "medium" in "thin medium thick" is found
        // after one blank, so its place is 1.
        int at = (" " + list + " ").indexOf(" " + word + " ");
        int place = 0;
        for (int i = 0; i < at; i++) {
            place += list.charAt(i) == ' ' ? 1 : 0;
        }
        // When the word is absent, at is -1 and the loop does not run, so place counting cannot
        // mislead.
        return at < 0 ? -1 : place;
    }

// Parsing.

    /**
     * Parses the declaration whose name and value stand at the offsets of chars; a shorthand gives
     * the chain of its longhands. Null when the property is unknown or the value not valid.
     */
    static CSSDecl parseDeclaration(StormData sdata, char[] chars, int nameOff, int nameLen,
                                    int valueOff, int valueLen) {
        // The name is compared in lower case; the value keeps its case for strings and URLs.
        String name = new String(chars, nameOff, nameLen).trim().toLowerCase();
        String value = new String(chars, valueOff, valueLen).trim();
        boolean important = false;
        int bang = value.lastIndexOf('!');
        // Only the last "!" counts, and only when the rest is "important" in any case, so "red !
        // IMPORTANT" gives red with important set.
        if (bang >= 0 && value.substring(bang + 1).trim().equalsIgnoreCase("important")) {
            important = true;
            value = value.substring(0, bang).trim();
        }
        Vector terms = terms(value);
        // The unknown-property test uses the whole name, so a shorthand is accepted only because
        // it also appears in PROPERTIES.
        if (terms == null || terms.isEmpty() || (property(name) == 0)) {
            return null;
        }
        CSSDecl head = expand(name, terms);
        // Every longhand from a shorthand takes the shorthand's importance.
        for (CSSDecl d = head; d != null; d = d.next) {
            d.important = important;
        }
        return head;
    }

    /** The terms of a value, null when one cannot be read. */
    private static Vector terms(String s) {
        Vector v = new Vector();
        int n = s.length();
        // Each branch leaves j just past its term, and i moves there after the term is added; a
        // term that cannot be read rejects the whole value.
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            int j = i + 1;
            CSSDecl t;
            // Blanks and control characters only separate terms.
            if (c <= ' ') {
                i++;
                continue;
            }
            else if (c == ',' || c == '/') {
                t = new CSSDecl(0, c == ',' ? COMMA : SLASH, 0, null);
            }
            else if (c == '"' || c == '\'') {
                // A quoted string runs to the next quote of the same kind, with no escapes; a
                // missing closing quote rejects the value.
                j = s.indexOf(c, j);
                if (j < 0) {
                    return null;
                }
                t = new CSSDecl(0, STRING, 0, s.substring(i + 1, j++));
            }
            else if (c == '#') {
                // The colour runs over the letters and digits after "#"; a colour CSSUtil cannot
                // parse rejects the value.
                while (j < n && Character.isLetterOrDigit(s.charAt(j))) {
                    j++;
                }
                Color color = CSSUtil.parseColor(s.substring(i, j));
                if (color == null) {
                    return null;
                }
                t = new CSSDecl(0, COLOR, 0, color);
            }
            else if (Character.isDigit(c) || c == '.' || ((c == '-' || c == '+') && j < n
                     && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))) {
                // A sign starts a number only before a digit or dot, so "-moz" goes on as a word.
                // Several dots are read here, and parseFloat then rejects them.
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                int unit = j;
                while (j < n && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '%')) {
                    j++;
                }
                // With no unit the term is a NUMBER; a unit must be one of the value ids from px
                // to pc or %, so "10deg" looks up 0 and is rejected.
                int type = unit == j ? NUMBER : value(s.substring(unit, j).toLowerCase());
                if (type < NUMBER || type > PC) {
                    return null;
                }
                try {
                    t = new CSSDecl(0, type, Float.parseFloat(s.substring(i, unit)), null);
                }
                catch (NumberFormatException e) {
                    return null;
                }
            }
            else if (Character.isLetter(c) || c == '-' || c == '_') {
                // A word may carry letters, digits, hyphens and underscores after its first
                // character.
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '-'
                                 || s.charAt(j) == '_')) {
                    j++;
                }
                String word = s.substring(i, j);
                if (j < n && s.charAt(j) == '(') {
                    // The argument list ends at the first closing parenthesis, so functions cannot
                    // nest.
                    int end = s.indexOf(')', j);
                    t = end < 0 ? null : function(word.toLowerCase(), s.substring(j + 1, end).trim());
                    if (t == null) {
                        return null;
                    }
                    j = end + 1;
                }
                else {
                    int id = value(word.toLowerCase());
                    // A word that is not a keyword, such as a colour name or a font family,
                    // becomes a STRING term; so do words like "px" whose ids are units.
                    t = id > SLASH ? new CSSDecl(0, id, 0, null) : new CSSDecl(0, STRING, 0, word);
                }
            }
            else {
                return null;
            }
            v.addElement(t);
            i = j;
        }
        return v;
    }

    /** url(), rgb(), counter(), counters(), attr() and rect(). */
    private static CSSDecl function(String name, String args) {
        if (name.equals("url")) {
            // When the argument starts with a quote, both its first and last characters are
            // dropped.
            if (args.length() > 1 && (args.charAt(0) == '"' || args.charAt(0) == '\'')) {
                args = args.substring(1, args.length() - 1);
            }
            return new CSSDecl(0, URL, 0, args.trim());
        }
        Vector v = terms(args);
        if (v == null) {
            return null;
        }
        // Commas are dropped, so arguments are counted as terms and blanks alone also separate
        // them.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (((CSSDecl) v.elementAt(i)).type == COMMA) {
                v.removeElementAt(i);
            }
        }
        int n = v.size();
        if (name.equals("rgb") && n == 3) {
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++) {
                CSSDecl t = (CSSDecl) v.elementAt(i);
                // Percentages scale to 255 and every channel is rounded and clamped: rgb(300, 50%,
                // -10) gives 255, 128, 0.
                float c = t.type == PERCENT ? t.num * 255 / 100 : t.num;
                rgb[i] = Math.max(0, Math.min(255, Math.round(c)));
            }
            return new CSSDecl(0, COLOR, 0, new Color(rgb[0], rgb[1], rgb[2]));
        }
        if (name.equals("rect") && n == 4) {
            CSSDecl[] sides = new CSSDecl[4];
            v.copyInto(sides);
            for (int i = 0; i < 4; i++) {
                // Each side of rect() must be auto or a length.
                if (sides[i].type != AUTO && !accepts("L", sides[i])) {
                    return null;
                }
            }
            return new CSSDecl(0, RECT, 0, sides);
        }
        // counter takes a name and a style, counters a name, a separator and a style, attr a
        // single name.
        if (n == 0 || !(name.equals("counter") && n <= 2 || name.equals("counters") && n <= 3
                        || name.equals("attr") && n == 1)) {
            return null;
        }
        // counter: {name, null, style}; counters: {name, separator, style}; attr: {name}
        String[] item = name.equals("attr") ? new String[1] : new String[3];
        // item[0] is the name, item[1] the separator (counters only) and item[2] the list style,
        // which is argument 1 for counter and 2 for counters; counters(item, ".", upper-roman)
        // gives {item, ".", upper-roman}, counter(c) gives {c, null, null}.
        item[0] = word((CSSDecl) v.elementAt(0));
        if (name.equals("counters") && n > 1) {
            item[1] = word((CSSDecl) v.elementAt(1));
        }
        int style = name.equals("counters") ? 2 : 1;
        if (n > style) {
            item[2] = word((CSSDecl) v.elementAt(style));
        }
        // The String[] rides in obj of a LIST term; the content branch of expand stores it as a
        // content item.
        return new CSSDecl(0, LIST, 0, item);
    }

    /** The text of a string or keyword term. */
    private static String word(CSSDecl t) {
        // Null for numbers, lengths, colours and other object terms, which cannot be names.
        return t.type == STRING ? (String) t.obj : t.type > SLASH ? VALUES[t.type] : null;
    }

    private static CSSDecl decl(String name, CSSDecl t) {
        // A fresh record per longhand, so a term shared by several longhands, as with inherit or
        // border, gets its own next link in the chain.
        return new CSSDecl(property(name), t.type, t.num, t.obj);
    }

    /** Whether the spec of accepts takes the term. */
    private static boolean accepts(String spec, CSSDecl t) {
        switch (t.type) {
            case NUMBER:
                // A bare number passes wherever a length does, so "margin: 0" is valid; pixels
                // treats it as px.
                return spec.indexOf('N') >= 0 || spec.indexOf('L') >= 0;
            case PERCENT:
                return spec.indexOf('P') >= 0;
            case COLOR:
                return spec.indexOf('C') >= 0;
            case URL:
                return spec.indexOf('U') >= 0;
            case STRING:
                // A word term counts only as a colour name, and only when CSSUtil parses it.
                return spec.indexOf('C') >= 0 && color(t) != null;
        }
        // The remaining ids up to PC are the units.
        if (t.type <= PC) {
            return spec.indexOf('L') >= 0;
        }
        // Keywords must appear whole in the spec; object kinds and separators have names beginning
        // with "#" or a sign, which no spec holds.
        return indexOf(spec, VALUES[t.type]) >= 0;
    }

    /** Links the declarations of the longhands in order, all but null ones. */
    private static CSSDecl chain(String[] names, CSSDecl[] values) {
        CSSDecl head = null;
        // Built from the end so the chain keeps the order of names; null entries add no longhand.
        for (int i = names.length - 1; i >= 0; i--) {
            if (values[i] != null) {
                CSSDecl d = decl(names[i], values[i]);
                d.next = head;
                head = d;
            }
        }
        return head;
    }

    /** For one to four values, the value of each side. */
    private static final int[][] SIDE_VALUES = {{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 1, 2, 1}, {0, 1, 2, 3}};

    private static CSSDecl expand(String name, Vector t) {
        CSSDecl first = (CSSDecl) t.elementAt(0);
        int n = t.size();
        String[] parts = (String[]) longhands.get(name);
        // inherit must stand alone and goes to every longhand, or to the property itself when it
        // is not a shorthand.
        if (first.type == INHERIT) {
            if (n != 1) {
                return null;
            }
            CSSDecl[] values = new CSSDecl[parts == null ? 1 : parts.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = first;
            }
            return chain(parts == null ? new String[] {name} : parts, values);
        }
        String spec = (String) accepts.get(name);
        if (spec != null) {
            // A longhand with a spec takes exactly one term that the spec accepts.
            return n == 1 && accepts(spec, first) ? decl(name, first) : null;
        }
        if (parts != null && parts.length == 4) {
            // margin, padding and border-width/-style/-color: top, right, bottom, left
            if (n > 4) {
                return null;
            }
            CSSDecl[] values = new CSSDecl[4];
            for (int i = 0; i < 4; i++) {
                // SIDE_VALUES gives for n terms which term each side takes: "margin: 1px 2px 3px"
                // uses row {0, 1, 2, 1}, so left repeats right's 2px.
                values[i] = (CSSDecl) t.elementAt(SIDE_VALUES[n - 1][i]);
                // Each side is checked against its own longhand, so "margin: 1px red" is rejected
                // at the second term.
                if (!accepts((String) accepts.get(parts[i]), values[i])) {
                    return null;
                }
            }
            return chain(parts, values);
        }
        if (parts != null && (name.startsWith("border") || name.equals("outline"))) {
            // width, style and colour in any order, each side alike
            CSSDecl[] values = new CSSDecl[3];
            for (int i = 0; i < n; i++) {
                CSSDecl v = (CSSDecl) t.elementAt(i);
                int k = 0;
                // Each term takes the first of width, style and colour that is still free and
                // accepts it; so "border: red thin solid" sorts itself, and a term no free part
                // takes rejects the value.
                while (k < 3 && (values[k] != null || !accepts((String) accepts.get(parts[k]), v))) {
                    k++;
                }
                if (k == 3) {
                    return null;
                }
                values[k] = v;
            }
            CSSDecl[] all = new CSSDecl[parts.length];
            for (int i = 0; i < all.length; i++) {
                CSSDecl v = values[i % 3];
                // Parts not given get the initial values: medium width, style none, and invert for
                // outline or else a colour term with no Color, which apply stores as a null
                // colour.
                all[i] = v != null ? v : i % 3 == 0 ? new CSSDecl(0, value("medium"), 0, null)
                    : i % 3 == 1 ? new CSSDecl(0, NONE, 0, null)
                    : name.equals("outline") ? new CSSDecl(0, value("invert"), 0, null)
                    : new CSSDecl(0, COLOR, 0, null);
            }
            return chain(parts, all);
        }
        if (name.equals("background") || name.equals("list-style")) {
            CSSDecl[] values = new CSSDecl[parts.length];
            Vector position = new Vector();
            for (int i = 0; i < n; i++) {
                CSSDecl v = (CSSDecl) t.elementAt(i);
                int k = 0;
                // The background-position part is never tried here; position terms are gathered
                // apart, at most two.
                while (k < parts.length && (values[k] != null || parts[k].endsWith("position")
                       && name.equals("background") || !accepts((String) accepts.get(parts[k]), v))) {
                    k++;
                }
                if (k < parts.length) {
                    values[k] = v;
                }
                else if (name.equals("background") && position.size() < 2 && position(v)) {
                    position.addElement(v);
                }
                else {
                    return null;
                }
            }
            // initials[0] is the empty entry from the leading blank, hence i + 1 below; only the
            // first longhands have initial values, and background's position is set just after.
            String initial = name.equals("background") ? " transparent none repeat scroll"
                : " disc outside none";
            String[] initials = initial.split(" ");
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null && i < initials.length - 1) {
                    values[i] = new CSSDecl(0, value(initials[i + 1]), 0, null);
                }
            }
            if (name.equals("background")) {
                // No position terms give 0% 0%.
                values[4] = position(position);
            }
            return chain(parts, values);
        }
        if (name.equals("font")) {
            CSSDecl[] values = new CSSDecl[parts.length];
            int i = 0;
            // The last term is always left for the families. Before it, up to three terms fill
            // style, variant and weight; a number not a multiple of 100 fits none, so "font: 12
            // Arial" takes 12 as the size.
            for (; i < n - 1; i++) {
                CSSDecl v = (CSSDecl) t.elementAt(i);
                int k = 0;
                while (k < 3 && (values[k] != null || !accepts((String) accepts.get(parts[k]), v)
                       || (v.type == NUMBER && v.num % 100 != 0))) {
                    k++;
                }
                // The first term no part takes ends the prefix and is read as the size; a surplus
                // normal is just skipped.
                if (v.type != NORMAL && k == 3) {
                    break;
                }
                if (k < 3) {
                    values[k] = v;
                }
            }
            for (int k = 0; k < 3; k++) {
                values[k] = values[k] != null ? values[k] : new CSSDecl(0, NORMAL, 0, null);
            }
            values[3] = i < n ? (CSSDecl) t.elementAt(i++) : null;
            if (values[3] == null || !accepts((String) accepts.get("font-size"), values[3])) {
                return null;
            }
            values[4] = new CSSDecl(0, NORMAL, 0, null);
            // An optional "/" and line height follow the size. Example: "bold 12px/1.5 Arial,
            // sans-serif" gives weight bold, size 12px, line height 1.5 and families Arial and
            // sans-serif.
            if (i + 1 < n && ((CSSDecl) t.elementAt(i)).type == SLASH) {
                values[4] = (CSSDecl) t.elementAt(i + 1);
                i += 2;
                if (!accepts((String) accepts.get("line-height"), values[4])) {
                    return null;
                }
            }
            values[5] = families(t, i);
            // A font with no family is rejected, since families returns null on an empty name.
            return values[5] == null ? null : chain(parts, values);
        }
        if (name.equals("font-family")) {
            CSSDecl families = families(t, 0);
            return families == null ? null : decl(name, families);
        }
        if (name.equals("background-position")) {
            // One or two terms, each a length, percentage or position keyword.
            CSSDecl position = n <= 2 && position(first) && position((CSSDecl) t.lastElement())
                ? position(t) : null;
            return position == null ? null : decl(name, position);
        }
        if (name.equals("counter-reset") || name.equals("counter-increment")) {
            // none must stand alone.
            if (first.type == NONE) {
                return n == 1 ? decl(name, first) : null;
            }
            // pairs of name and Integer
            Vector pairs = new Vector();
            for (int i = 0; i < n; i++) {
                CSSDecl v = (CSSDecl) t.elementAt(i);
                String counter = word(v);
                if (counter == null) {
                    return null;
                }
                // A name without a number adds 0 for reset and 1 for increment:
                // "counter-increment: a b 2" gives a 1, b 2.
                int by = name.equals("counter-reset") ? 0 : 1;
                if (i + 1 < n && ((CSSDecl) t.elementAt(i + 1)).type == NUMBER) {
                    by = (int) ((CSSDecl) t.elementAt(++i)).num;
                }
                pairs.addElement(counter);
                pairs.addElement(new Integer(by));
            }
            // The vector of name and Integer pairs is what CSSCounters reads two entries at a
            // time.
            return new CSSDecl(property(name), LIST, 0, pairs);
        }
        if (name.equals("content")) {
            // none and normal must stand alone.
            if (first.type == NONE || first.type == NORMAL) {
                return n == 1 ? decl(name, first) : null;
            }
            // strings, and String[] of counter() and attr()
            Vector items = new Vector();
            for (int i = 0; i < n; i++) {
                CSSDecl v = (CSSDecl) t.elementAt(i);
                String quote = VALUES[v.type];
                if (v.type == STRING || v.type == LIST) {
                    items.addElement(v.obj);
                }
                else if (quote.endsWith("quote")) {
                    // open-quote and close-quote both become a double quote; no-open-quote and
                    // no-close-quote become empty strings.
                    items.addElement(quote.startsWith("no-") ? "" : "\"");
                }
                else {
                    return null;
                }
            }
            return new CSSDecl(property(name), LIST, 0, items);
        }
        if (name.equals("text-decoration")) {
            // bits 1 underline, 2 overline, 4 line-through, 8 blink
            int bits = 0;
            for (int i = 0; i < n; i++) {
                // The bit is 1 shifted by the place in the list, so underline 1, overline 2,
                // line-through 4 and blink 8, as CSSBox reads them.
                int bit = indexOf("underline overline line-through blink",
                                  VALUES[((CSSDecl) t.elementAt(i)).type]);
                // none is valid only alone and gives 0; any other unknown word rejects the value.
                if (bit < 0 && (n > 1 || first.type != NONE)) {
                    return null;
                }
                bits |= bit < 0 ? 0 : 1 << bit;
            }
            return new CSSDecl(property(name), NUMBER, bits, null);
        }
        if (name.equals("cursor")) {
            // Only the last term counts and it must be a keyword, so URLs in front of it are
            // ignored.
            CSSDecl last = (CSSDecl) t.lastElement();
            return last.type > SLASH ? decl(name, last) : null;
        }
        if (name.equals("clip")) {
            return n == 1 && (first.type == RECT || first.type == AUTO) ? decl(name, first) : null;
        }
        // parsed and not kept
        return decl(name, first);
    }

    /** The family names between the commas from term from, as a String[]. */
    private static CSSDecl families(Vector t, int from) {
        Vector names = new Vector();
        String name = null;
        // Running one step past the end makes the end close the last name, as a comma does; words
        // between commas join with blanks, so "Times New Roman" is one name.
        for (int i = from; i <= t.size(); i++) {
            CSSDecl v = i < t.size() ? (CSSDecl) t.elementAt(i) : null;
            if (v == null || v.type == COMMA) {
                // An empty name, from a leading, doubled or trailing comma, rejects the list.
                if (name == null) {
                    return null;
                }
                names.addElement(name);
                name = null;
            }
            else if (word(v) != null) {
                name = name == null ? word(v) : name + " " + word(v);
            }
            else {
                return null;
            }
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        return new CSSDecl(0, LIST, 0, list);
    }

    private static boolean position(CSSDecl t) {
        return accepts("LP left center right top bottom", t);
    }

    /** Horizontal and vertical position as a CSSDecl[2]; one value centres the other. */
    private static CSSDecl position(Vector v) {
        // With no value both sides are 0%; with one, the other is 50%.
        CSSDecl x = v.isEmpty() ? new CSSDecl(0, PERCENT, 0, null) : (CSSDecl) v.elementAt(0);
        CSSDecl y = v.size() > 1 ? (CSSDecl) v.elementAt(1)
            : v.isEmpty() ? x : new CSSDecl(0, PERCENT, 50, null);
        // Written vertical first, the pair is swapped, so "top left" and "left top" agree, and a
        // single "top" gives 50% horizontally and top vertically.
        if (indexOf("top bottom", VALUES[x.type]) >= 0 || indexOf("left right", VALUES[y.type]) >= 0) {
            CSSDecl swap = x;
            x = y;
            y = swap;
        }
        return new CSSDecl(0, LIST, 0, new CSSDecl[] {x, y});
    }

// Applying.

    /** The colour of a colour term or of a colour name, else null. */
    static Color color(CSSDecl t) {
        return t.type == COLOR ? (Color) t.obj
            : t.type == STRING ? CSSUtil.parseColor((String) t.obj) : null;
    }

    /** Pixels of a length at the zoom; em and ex are of fontSize, which is zoomed already. */
    private static int pixels(CSSDecl t, int fontSize, int zoom) {
        // Pixels per unit, indexed by type - 1: number and px 1, in 96, cm and mm from inches, pt
        // 4/3, pc 16. em, ex and % have 0, since em and ex are handled next and % by the callers.
        float scale = new float[] {1, 1, 0, 0, 0, 96, 96 / 2.54f, 9.6f / 2.54f, 4 / 3f, 16}[t.type - 1];
        if (t.type == EM || t.type == EX) {
            // ex is taken as half an em: 2ex at font size 16 gives 16.
            return Math.round(t.num * fontSize / (t.type == EX ? 2 : 1));
        }
        // 12pt at zoom 256 gives 16; 1in at zoom 512 gives 192.
        return Math.round(t.num * scale * zoom / 256);
    }

    /**
     * Sets the declaration on css; lengths are scaled by zoom (256 = 100%). Inherit takes the
     * value of parent, the style of the parent element (null for the root).
     */
    static void apply(CSSAttribs css, CSSDecl d, int zoom, CSSAttribs parent) {
        String name = PROPERTIES[d.id];
        Field field = (Field) fields.get(name);
        // The bit is 1 shifted by the place in PERCENT_BITS, width being place 20; properties not
        // in the list get 0, so the flag updates below leave the flag alone.
        int bit = indexOf(PERCENT_BITS, name);
        bit = bit < 0 ? 0 : 1 << bit;
        int t = d.type;
        try {
            if (t == INHERIT) {
                if (name.equals("visibility")) {
                    // Bit 1 of misc is visible and 0x20 marks a visibility taken from the parent,
                    // which CSSBox.propagateVisibility refreshes; the root counts as visible.
                    css.misc = (short) (css.misc & ~1 | 0x20 | (parent == null ? 1 : parent.misc & 1));
                }
                else if (parent != null && field != null) {
                    // The parent's value is copied along with its percentage bit; at the root
                    // nothing changes.
                    field.set(css, field.get(parent));
                    css.percentage_flag = css.percentage_flag & ~bit | parent.percentage_flag & bit;
                }
                return;
            }
            // The parent's size is already zoomed; the root's reference is the base font size at
            // the zoom.
            int parentSize = parent != null ? parent.font_size
                : Math.round(css.sdata.fontCache.getBaseFontSize() * zoom / 256f);
            switch (name) {
                case "visibility":
                    // Setting a value clears the inherit mark; hidden and collapse both leave
                    // visible off.
                    css.misc = (short) (css.misc & ~0x21 | (t == VISIBLE ? 1 : 0));
                    return;
                case "font-size":
                    int size = indexOf(FONT_SIZES, VALUES[t]);
                    // Keywords scale the base font, not the parent's; medium with base 16 at zoom
                    // 256 is 16, large is 19. larger and smaller are the parent's size times or
                    // over 1.2, and em lengths are of the parent's size.
                    css.font_size = size >= 0
                        ? Math.round(FONT_SCALES[size] * css.sdata.fontCache.getBaseFontSize() * zoom / 256)
                        : VALUES[t].equals("larger") ? Math.round(parentSize * 1.2f)
                        : VALUES[t].equals("smaller") ? Math.round(parentSize / 1.2f)
                        : t == PERCENT ? Math.round(parentSize * d.num / 100)
                        : pixels(d, parentSize, zoom);
                    // A unitless line height keeps its factor, so a font size set later recomputes
                    // the line height with it.
                    if (css.line_scale > 0) {
                        css.line_height = Math.round(css.line_scale * css.font_size);
                    }
                    return;
                case "line-height":
                    css.line_scale = t == NUMBER ? d.num : 0;
                    // normal is UNSET; 1.5 with font size 16 gives 24; lengths take em from the
                    // element's own font size.
                    css.line_height = t == NORMAL ? CSSBox.UNSET : t == PERCENT
                        ? Math.round(css.font_size * d.num / 100)
                        : Math.round(t == NUMBER ? d.num * css.font_size : pixels(d, css.font_size, zoom));
                    return;
                case "font-weight":
                    // bolder and lighter start from the parent's weight, 400 at the root, and move
                    // it by 300 within 100 to 900: bolder under 700 gives 900.
                    int weight = t == NUMBER ? (int) d.num : t == NORMAL ? 400
                        : VALUES[t].equals("bold") ? 700 : parent == null ? 400 : parent.font_weight;
                    css.font_weight = VALUES[t].equals("bolder") ? Math.min(900, weight + 300)
                        : VALUES[t].equals("lighter") ? Math.max(100, weight - 300) : weight;
                    return;
                case "text-decoration":
                    css.text_decoration = (int) d.num;
                    return;
                case "z-index":
                    // auto is stored as 0.
                    css.z_index = t == AUTO ? 0 : (int) d.num;
                    return;
                case "background-repeat":
                    // The low two bits become 0 for no-repeat, 1 repeat-x, 2 repeat-y, 3 repeat,
                    // the bits paintBackground tests for horizontal and vertical tiling.
                    css.background_params = css.background_params & ~3
                        | indexOf("no-repeat repeat-x repeat-y repeat", VALUES[t]);
                    return;
                case "background-attachment":
                    // Bit 4 is a fixed attachment.
                    css.background_params = css.background_params & ~4 | (t == FIXED ? 4 : 0);
                    return;
                case "background-position":
                    CSSDecl[] xy = (CSSDecl[]) d.obj;
                    for (int i = 0; i < 2; i++) {
                        int pos = indexOf("left top center right bottom", VALUES[xy[i].type]);
                        // Keywords become percentages: left and top 0, center 50, right and bottom
                        // 100.
                        CSSDecl v = pos < 0 ? xy[i] : new CSSDecl(0, PERCENT, pos < 2 ? 0 : pos < 3 ? 50 : 100, null);
                        int value = v.type == PERCENT ? Math.round(v.num) : pixels(v, css.font_size, zoom);
                        // Bits 0 and 1 of percentage_flag mark the horizontal and vertical value
                        // as percentages, matching the first two places of PERCENT_BITS.
                        css.percentage_flag = css.percentage_flag & ~(1 << i) | (v.type == PERCENT ? 1 << i : 0);
                        if (i == 0) {
                            css.background_x = value;
                        }
                        else {
                            css.background_y = value;
                        }
                    }
                    return;
                case "clip":
                    if (t == AUTO) {
                        css.clip = null;
                        return;
                    }
                    CSSDecl[] sides = (CSSDecl[]) d.obj;
                    int[] px = new int[4];
                    for (int i = 0; i < 4; i++) {
                        // An auto top or left is 0; an auto right or bottom is 1 << 20, a far
                        // edge.
                        px[i] = sides[i].type == AUTO ? (i % 3 == 0 ? 0 : 1 << 20)
                            : pixels(sides[i], css.font_size, zoom);
                    }
                    css.clip = new CSSRect();
                    css.clip.top = px[0];
                    css.clip.right = px[1];
                    css.clip.bottom = px[2];
                    css.clip.left = px[3];
                    return;
                case "cursor":
                    // The place in CURSORS is the java.awt.Cursor id; pointer maps to the hand
                    // cursor, help to the default one, and other keywords such as auto to -1.
                    css.cursor = VALUES[t].equals("pointer") ? Cursor.HAND_CURSOR
                        : VALUES[t].equals("help") ? Cursor.DEFAULT_CURSOR : indexOf(CURSORS, VALUES[t]);
                    return;
            }
            // Properties with neither a field nor a case above are dropped.
            if (field == null) {
                return;
            }
            Class type = field.getType();
            String spec = (String) accepts.get(name);
            int width = indexOf("thin medium thick", VALUES[t]);
            // Colour fields get null for transparent and for a colour term without a Color; other
            // object fields get the URL string or the list, and null for keywords such as none.
            if (type == Color.class) {
                field.set(css, color(d));
            }
            else if (type != int.class) {
                // URLs and lists
                field.set(css, t == URL || t == LIST ? d.obj : null);
            }
            else if (spec.indexOf('L') < 0 && spec.indexOf('P') < 0) {
                // Keyword-only properties store the value id itself, which CSSBox compares with
                // the same ids.
                field.setInt(css, t);
            }
            else if (t == AUTO || t == NONE) {
                // auto and none are UNSET, which CSSBox.len reads as 0.
                field.setInt(css, CSSBox.UNSET);
            }
            else {
                // normal spacing is 0
                int v = width >= 0 ? Math.round((width * 2 + 1) * zoom / 256f) : t == NORMAL ? 0
                    : t == PERCENT ? Math.round(d.num) : pixels(d, css.font_size, zoom);
                // thin, medium and thick are 1, 3 and 5 pixels at the zoom, so medium at zoom 512
                // is 6; a percentage is stored as its number and marked by its bit, which lengths
                // clear.
                field.setInt(css, v);
                css.percentage_flag = css.percentage_flag & ~bit | (t == PERCENT ? bit : 0);
            }
        }
        catch (IllegalAccessException e) {
            // the fields are the package's own
        }
    }
}
