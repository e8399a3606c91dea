package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A style sheet: its rules in order, one for each selector of a group. The user style sheet
 * (ThePilot.getUserStyleSheet) takes rules from the program that embeds the engine.
 */
public class DStyleSheet {

    /** One selector with the declarations of its rule. */
    static final class Rule {
        final Selector selector;
        final CSSDecl decls;
        /** ids << 16 | classes, attributes and pseudo-classes << 8 | elements. */
        final int specificity;

        Rule(Selector selector, CSSDecl decls, int specificity) {
            this.selector = selector;
            this.decls = decls;
            this.specificity = specificity;
        }
    }

    /** A simple selector; left is the one before it in the selector. */
    static final class Selector {
        /** The element name, null for any. */
        String tag;
        /** Triples of kind, name and value: '#' id, '.' class, ':' link, visited or first-child, '[' attribute set, '=', '~' and '|' the attribute matches. */
        String[] conditions;
        /** The CSSLayout.PSEUDO_* bits of :hover, :active and :focus. */
        int states;
        /** CSSLayout.PSEUDO_BEFORE or PSEUDO_AFTER, 0 for the element itself. */
        int pseudoElement;
        /** How left stands to this one: ' ' an ancestor, '>' the parent, '+' the previous sibling. */
        char combinator;
        Selector left;
    }

    final Vector rules = new Vector();
    private final StormData sdata;

    DStyleSheet(StormData sdata) {
        this.sdata = sdata;
    }

    /** Adds the rules of the text before the rule at index; returns index. */
    public int insertRule(String rule, int index) {
        DStyleSheet sheet = new DStyleSheet(sdata);
        sheet.parse(rule, null, null, null, 0);
        for (int i = 0; i < sheet.rules.size(); i++) {
            rules.insertElementAt(sheet.rules.elementAt(i), index + i);
        }
        return index;
    }

    /**
     * Adds the rules of text for the medium (null for all media). An @import is read through the
     * document (none without one); URLs of a sheet with a base are made absolute.
     */
    void parse(String text, String base, String medium, DDocument doc, int depth) {
        String s = text.replaceAll("(?s)/\\*.*?(\\*/|\\z)", " ");
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if (c <= ' ' || c == ';' || c == '}' || s.startsWith("<!--", i) || s.startsWith("-->", i)) {
                i += c == '<' ? 4 : c == '-' ? 3 : 1;
                continue;
            }
            int open = end(s, i, '{');
            int semicolon = c == '@' ? end(s, i, ';') : n;
            if (semicolon < open) {
                if (s.regionMatches(true, i, "@import", 0, 7) && doc != null && depth < 5) {
                    importSheet(s.substring(i + 7, semicolon).trim(), base, medium, doc, depth);
                }
                i = semicolon + 1;
                continue;
            }
            int close = end(s, open + 1, '}');
            if (c == '@') {
                if (s.regionMatches(true, i, "@media", 0, 6) && media(s.substring(i + 6, open), medium)) {
                    parse(s.substring(Math.min(open + 1, n), close), base, medium, doc, depth);
                }
            }
            else if (open < n) {
                addRules(s.substring(i, open), s.substring(open + 1, close), base);
            }
            i = close + 1;
        }
    }

    /** The index of c in s from i outside strings, brackets and blocks, else the length of s. */
    private static int end(String s, int i, char c) {
        int depth = 0;
        for (char quote = 0; i < s.length(); i++) {
            char x = s.charAt(i);
            if (quote != 0) {
                quote = x == quote ? 0 : quote;
            }
            else if (x == c && depth == 0) {
                return i;
            }
            else if (x == '"' || x == '\'') {
                quote = x;
            }
            else if (x == '{' || x == '(' || x == '[') {
                depth++;
            }
            else if (x == '}' || x == ')' || x == ']') {
                depth--;
            }
        }
        return s.length();
    }

    /** Whether the comma-separated media list names the medium; an empty one names all. */
    static boolean media(String list, String medium) {
        list = list.trim().toLowerCase();
        if (medium == null || list.length() == 0) {
            return true;
        }
        String[] names = list.split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.equals("all") || name.equals(medium)) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern IMPORT =
        Pattern.compile("(?s)(?:url\\(\\s*['\"]?([^'\")]*)['\"]?\\s*\\)|['\"]([^'\"]*)['\"])(.*)");

    /** Reads the sheet of an @import: url(...) or a string, then the media it is for. */
    private void importSheet(String spec, String base, String medium, DDocument doc, int depth) {
        Matcher m = IMPORT.matcher(spec);
        if (!m.matches() || !media(m.group(3), medium)) {
            return;
        }
        String href = m.group(1) != null ? m.group(1).trim() : m.group(2);
        String url = base != null ? resolve(base, href) : doc.resolveUrl(href);
        String text = read(doc, url);
        if (text != null) {
            parse(text, url, medium, doc, depth + 1);
        }
    }

    /** The text at url read through the document's engine, null when it cannot be read. */
    static String read(DDocument doc, String url) {
        try {
            Reader in = doc.openUrlReader(url);
            try {
                StringBuffer sb = new StringBuffer();
                char[] buf = new char[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    private static String resolve(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        }
        catch (IOException e) {
            return url;
        }
    }

    private void addRules(String selectors, String block, String base) {
        CSSDecl decls = parseDeclarations(sdata, block, base);
        String[] group = selectors.split(",");
        Vector parsed = new Vector();
        for (int i = 0; i < group.length; i++) {
            Selector sel = parseSelector(group[i]);
            if (sel == null) {
                return;  // one selector not understood drops the whole rule
            }
            parsed.addElement(sel);
        }
        for (int i = 0; decls != null && i < parsed.size(); i++) {
            Selector sel = (Selector) parsed.elementAt(i);
            int specificity = 0;
            for (Selector part = sel; part != null; part = part.left) {
                for (int k = 0; k < part.conditions.length; k += 3) {
                    specificity += part.conditions[k].equals("#") ? 1 << 16 : 1 << 8;
                }
                specificity += Integer.bitCount(part.states) << 8;
                specificity += (part.tag != null ? 1 : 0) + (part.pseudoElement != 0 ? 1 : 0);
            }
            rules.addElement(new Rule(sel, decls, specificity));
        }
    }

    /** The declarations of a block or a style attribute, null when none is valid. */
    static CSSDecl parseDeclarations(StormData sdata, String block, String base) {
        char[] chars = block.toCharArray();
        CSSDecl head = null;
        CSSDecl tail = null;
        for (int i = 0; i < chars.length; ) {
            int semicolon = end(block, i, ';');
            int colon = end(block.substring(0, semicolon), i, ':');
            if (colon < semicolon) {
                CSSDecl d = CSSLookup.parseDeclaration(sdata, chars, i, colon - i, colon + 1,
                                                       semicolon - colon - 1);
                for (; d != null; d = d.next) {
                    if (d.type == CSSLookup.URL && base != null) {
                        d.obj = resolve(base, (String) d.obj);
                    }
                    if (head == null) {
                        head = d;
                    }
                    else {
                        tail.next = d;
                    }
                    tail = d;
                }
            }
            i = semicolon + 1;
        }
        return head;
    }

    private static boolean nameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '\\' || c > 127;
    }

    /** The selector parsed, null when it is not understood. */
    static Selector parseSelector(String s) {
        Selector sel = null;
        char combinator = 0;
        s = s.trim();
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if (c <= ' ' || c == '>' || c == '+') {
                if (sel == null || (c > ' ' && combinator > ' ')) {
                    return null;
                }
                combinator = c <= ' ' && combinator != 0 ? combinator : c <= ' ' ? ' ' : c;
                i++;
                continue;
            }
            if (sel != null && (combinator == 0 || sel.pseudoElement != 0)) {
                return null;
            }
            Selector part = new Selector();
            part.left = sel;
            part.combinator = combinator;
            Vector conditions = new Vector();
            int j = i;
            while (j < n && (nameChar(s.charAt(j)) || s.charAt(j) == '*')) {
                j++;
            }
            part.tag = j == i || s.startsWith("*", i) ? null : s.substring(i, j);
            i = j;
            while (i < n && s.charAt(i) > ' ' && s.charAt(i) != '>' && s.charAt(i) != '+') {
                c = s.charAt(i);
                if (c == '[') {
                    int close = s.indexOf(']', i);
                    if (close < 0) {
                        return null;
                    }
                    String attr = s.substring(i + 1, close);
                    int eq = attr.indexOf('=');
                    char kind = eq < 0 ? '[' : eq > 0 && "~|".indexOf(attr.charAt(eq - 1)) >= 0 ? attr.charAt(eq - 1) : '=';
                    conditions.addElement(String.valueOf(kind));
                    conditions.addElement(attr.substring(0, eq < 0 ? attr.length() : kind == '=' ? eq : eq - 1).trim().toLowerCase());
                    conditions.addElement(eq < 0 ? null : attr.substring(eq + 1).trim().replaceAll("^[\"']|[\"']$", ""));
                    i = close + 1;
                    continue;
                }
                j = i + 1 + (c == ':' && s.startsWith("::", i) ? 1 : 0);
                int start = j;
                while (j < n && nameChar(s.charAt(j))) {
                    j++;
                }
                String name = s.substring(start, j);
                if (name.length() == 0 || (c != '#' && c != '.' && c != ':')) {
                    return null;
                }
                // 1 << place is the CSSLayout.PSEUDO_* bit of the first five
                int pseudo = CSSLookup.indexOf("hover active focus before after link visited first-child",
                                               name.toLowerCase());
                if (c == ':' && pseudo < 0) {
                    return null;
                }
                if (c == ':' && pseudo < 3) {
                    part.states |= 1 << pseudo;
                }
                else if (c == ':' && pseudo < 5) {
                    part.pseudoElement = 1 << pseudo;
                }
                else {
                    conditions.addElement(String.valueOf(c));
                    conditions.addElement(c == ':' ? name.toLowerCase() : name);
                    conditions.addElement(null);
                }
                i = j;
            }
            part.conditions = new String[conditions.size()];
            conditions.copyInto(part.conditions);
            sel = part;
            combinator = 0;
        }
        return combinator > ' ' ? null : sel;
    }
}
