/*
 * Turns the page's bytes into one char buffer and walks it once from pos, giving the DOMBuilder
 * text runs, start tags with name/value attribute pairs, and end tags. Comments, declarations and
 * processing instructions are skipped. After SCRIPT, STYLE, TEXTAREA or TITLE opens, rawTag makes
 * the next read take everything up to the matching end tag as one text run. A META charset
 * re-decodes the bytes not yet read. Script output is spliced in at ins, and parse(false, false)
 * reads only up to there, so a tag cut off at ins waits until more text arrives.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The lexer: reads HTML 4 as real pages are written (unclosed tags, entities with or without
 * ';', comments, attributes without quotes) and hands tags and text to the DOMBuilder. The
 * bytes are decoded in the given charset; the first META charset switches the rest of the
 * page to its charset unless the encoding is locked. Text a script writes is read in place,
 * right after what the lexer has read.
 */
class Lex2 {

    /** Numbers set the code of the names after them, which count up from it. */
    private static final String ENTITIES = "34 quot 38 amp 39 apos 60 lt 62 gt 160 nbsp iexcl"
        + " cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn"
        + " sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest"
        + " Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave"
        + " Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave"
        + " Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig"
        + " ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute"
        + " ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml"
        + " 338 OElig oelig 352 Scaron scaron 376 Yuml 402 fnof 710 circ 732 tilde"
        + " 913 Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron"
        + " Pi Rho 931 Sigma Tau Upsilon Phi Chi Psi Omega 945 alpha beta gamma delta epsilon"
        + " zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigmaf sigma tau upsilon phi"
        + " chi psi omega 977 thetasym upsih 982 piv 8194 ensp emsp 8201 thinsp 8204 zwnj zwj"
        + " lrm rlm 8211 ndash mdash 8216 lsquo rsquo sbquo 8220 ldquo rdquo bdquo 8224 dagger"
        + " Dagger bull 8230 hellip 8240 permil 8242 prime Prime 8249 lsaquo rsaquo 8254 oline"
        + " 8260 frasl 8364 euro 8465 image 8472 weierp 8476 real 8482 trade 8501 alefsym"
        + " 8592 larr uarr rarr darr harr 8629 crarr 8656 lArr uArr rArr dArr hArr 8704 forall"
        + " 8706 part exist 8709 empty 8711 nabla isin notin 8715 ni 8719 prod 8721 sum minus"
        + " 8727 lowast 8730 radic 8733 prop infin 8736 ang 8743 and or cap cup int 8756 there4"
        + " 8764 sim 8773 cong 8776 asymp 8800 ne equiv 8804 le ge 8834 sub sup nsub 8838 sube"
        + " supe 8853 oplus 8855 otimes 8869 perp 8901 sdot 8968 lceil rceil lfloor rfloor"
        + " 9001 lang rang 9674 loz 9824 spades 9827 clubs 9829 hearts diams";

    /**
     * Entity name to code point, filled from ENTITIES: "34 quot 38 amp" gives quot 34 and amp 38,
     * and "160 nbsp iexcl" gives nbsp 160 and iexcl 161.
     */
    private static final Hashtable entities = new Hashtable();

    static {
        String[] words = ENTITIES.split(" ");
        int code = 0;
        for (int i = 0; i < words.length; i++) {
            if (Character.isDigit(words[i].charAt(0))) {
                code = Integer.parseInt(words[i]);
            } else {
                entities.put(words[i], new Integer(code++));
            }
        }
    }

    /**
     * The fallback when a charset name is missing or unknown.
     */
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final DOMBuilder builder;
    /**
     * Decoded text; only the first len chars are used.
     */
    private char[] buf = new char[0];
    private int len;
    /** The next char to read. */
    private int pos;
    /** Where the next generated text goes. */
    private int ins;
    private InputStream in;
    private byte[] bytes;
    private String encoding;
    private boolean locked;
    /** The element whose text is read as it is, up to its end tag. */
    private String rawTag;

    Lex2(DOMBuilder builder) {
        this.builder = builder;
    }

    void setInputStream(InputStream in, String charset) {
        this.in = in;
        encoding = charset;
    }

    void setLockedEncoding(boolean locked) {
        this.locked = locked;
    }

    String getEncoding() {
        return encoding;
    }

    /** Inserts text at the place the lexer reads next, after any text written before. */
    void appendGeneratedContent(String text) {
        // Text written after the lexer has moved on goes at the read point, so it is read next;
        // later writes then follow it in order.
        if (ins < pos) {
            ins = pos;
        }
        insert(text, ins);
        ins += text.length();
    }

    private void insert(String text, int at) {
        int n = text.length();
        // Growth doubles the needed size: len 10 plus 5 new chars in a 12-char buffer gives 30.
        if (len + n > buf.length) {
            char[] grown = new char[(len + n) * 2];
            System.arraycopy(buf, 0, grown, 0, len);
            buf = grown;
        }
        // Shifts the tail right to open a gap at the insertion point.
        System.arraycopy(buf, at, buf, at + n, len - at);
        text.getChars(0, n, buf, at);
        len += n;
    }

    /** Reads the whole stream and parses it. A UTF-8 byte order mark locks UTF-8. */
    void parse() throws IOException {
        bytes = in.readAllBytes();
        int off = 0;
        if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB
                && bytes[2] == (byte) 0xBF) {
            encoding = "UTF-8";
            locked = true;
            off = 3;
        }
        Charset cs = charset(encoding);
        // Keeps the canonical name, so later comparisons and getEncoding see the name of the
        // charset in use.
        encoding = cs.name();
        insert(new String(bytes, off, bytes.length - off, cs), len);
        // With end set, the whole buffer is read and the document is ended.
        parse(true, true);
    }

    private static Charset charset(String name) {
        try {
            // A null name fails in trim, and an illegal or unsupported name fails in forName; both
            // fall back to Latin-1.
            return Charset.forName(name.trim());
        }
        catch (RuntimeException e) {
            return LATIN1;
        }
    }

    /**
     * Parses what there is. Unless end is set, only the generated text is read, and a tag cut
     * off at its end waits for the next call; with end, the document is ended.
     * @param start true on the first call for a document.
     */
    void parse(boolean start, boolean end) throws IOException {
        // The limit is the end of the buffer when ending, otherwise the end of generated text; the
        // loop also stops when a piece needs more text.
        while (pos < (end ? len : ins) && next(end ? len : ins, end)) {
        }
        if (end) {
            builder.endDocument();
        }
    }

    /** Reads one piece; false if it needs text that is not there yet. */
    private boolean next(int limit, boolean end) {
        if (rawTag != null) {
            return rawText(limit, end);
        }
        int start = pos;
        if (buf[pos] != '<') {
            while (pos < limit && buf[pos] != '<') {
                pos++;
            }
            // A text run ends at the next '<' or at the limit.
            builder.text(entities(start, pos));
            return true;
        }
        // Before more text can still arrive, the two chars after '<' must be there to tell a tag
        // from the rest.
        if (pos + 2 >= limit && !end) {
            return false;
        }
        // Past the limit, a space stands in, so the tests below fail.
        char c = pos + 1 < limit ? buf[pos + 1] : ' ';
        char d = pos + 2 < limit ? buf[pos + 2] : ' ';
        if (Character.isLetter(c) || (c == '/' && Character.isLetter(d))) {
            return tag(limit, end);
        }
        if (c == '!' || c == '?' || c == '/') {
            // A comment, a declaration, a processing instruction or a bogus end tag.
            boolean comment = c == '!' && d == '-' && pos + 3 < limit && buf[pos + 3] == '-';
            // A comment runs to "-->" searched from after "<!--"; anything else runs to the first
            // '>'.
            int close = comment ? indexOf("-->", pos + 4, limit) : indexOf(">", pos, limit);
            if (close < 0 && !end) {
                return false;
            }
            // With nothing closing it at the end of the document, the rest is dropped.
            pos = close < 0 ? limit : close + (comment ? 3 : 1);
            return true;
        }
        // A '<' that starts nothing is plain text.
        pos++;
        builder.text("<");
        return true;
    }

    private boolean tag(int limit, boolean end) {
        boolean html = builder.doc.htmlMode;
        int i = pos + 1;
        boolean endTag = buf[i] == '/';
        if (endTag) {
            i++;
        }
        int nameStart = i;
        // Tag names take letters, digits and "-:_.".
        while (i < limit && (Character.isLetterOrDigit(buf[i]) || "-:_.".indexOf(buf[i]) >= 0)) {
            i++;
        }
        String name = new String(buf, nameStart, i - nameStart);
        Vector attrs = new Vector();
        boolean closed = false;
        for (;;) {
            // Any char up to and including the space counts as whitespace here.
            while (i < limit && buf[i] <= ' ') {
                i++;
            }
            if (i >= limit) {
                if (!end) {
                    // pos is not moved until the tag is complete, so a later call reads the whole
                    // tag again.
                    return false;
                }
                break;
            }
            if (buf[i] == '>') {
                i++;
                break;
            }
            // A '/' not followed by '>' is skipped.
            if (buf[i] == '/') {
                i++;
                if (i < limit && buf[i] == '>') {
                    closed = true;
                    i++;
                    break;
                }
                continue;
            }
            int a = i;
            // Attribute names stop at whitespace, '>', '=' or '/'.
            while (i < limit && buf[i] > ' ' && buf[i] != '>' && buf[i] != '=' && buf[i] != '/') {
                i++;
            }
            String attrName = new String(buf, a, i - a);
            while (i < limit && buf[i] <= ' ') {
                i++;
            }
            String value = attrName;  // a minimized attribute: checked means checked="checked"
            if (i < limit && buf[i] == '=') {
                i++;
                while (i < limit && buf[i] <= ' ') {
                    i++;
                }
                if (i < limit && (buf[i] == '"' || buf[i] == '\'')) {
                    // The value runs to the next matching quote.
                    int q = indexOf(String.valueOf(buf[i]), i + 1, limit);
                    if (q < 0 && !end) {
                        return false;
                    }
                    // An unclosed quote ends at the end of the tag.
                    int gt = indexOf(">", i, limit);
                    int stop = q >= 0 ? q : gt >= 0 ? gt : limit;
                    value = entities(i + 1, stop);
                    i = q >= 0 ? q + 1 : stop;
                }
                else {
                    int v = i;
                    while (i < limit && buf[i] > ' ' && buf[i] != '>') {
                        i++;
                    }
                    // An unquoted value that reaches the limit may go on in text not yet there.
                    if (i >= limit && !end) {
                        return false;
                    }
                    value = entities(v, i);
                }
            }
            // A pair is kept only for a non-empty name, such as "x" in "=x", whose value is
            // dropped.
            if (attrName.length() != 0) {
                attrs.addElement(html ? attrName.toLowerCase() : attrName);
                attrs.addElement(value);
            }
        }
        // pos moves past the tag only here, before the META switch, so re-decoding starts right
        // after the tag.
        pos = i;
        if (endTag) {
            builder.endTag(name);
            return true;
        }
        if (html) {
            String lower = name.toLowerCase();
            if (lower.equals("meta")) {
                metaCharset(attrs);
            }
            // The spaces around the list stop a part of a name, such as "tit", from matching.
            if (" script style textarea title ".indexOf(" " + lower + " ") >= 0) {
                rawTag = lower;
            }
        }
        builder.startTag(name, attrs, closed);
        return true;
    }

    /** The text of SCRIPT and STYLE as it is, of TEXTAREA and TITLE with entities. */
    private boolean rawText(int limit, boolean end) {
        int close = pos;
        // Looks for "</" followed by the tag name, ignoring case. Near the limit a cut-off name
        // compares shorter and does not match, so the search goes on.
        while ((close = indexOf("</", close, limit)) >= 0
               && !new String(buf, close + 2, Math.min(rawTag.length(), limit - close - 2))
                       .equalsIgnoreCase(rawTag)) {
            close += 2;
        }
        if (close < 0) {
            if (!end) {
                return false;
            }
            // At the end of the document, an element that is never closed takes all the rest as
            // text.
            close = limit;
        }
        boolean rcdata = rawTag.equals("textarea") || rawTag.equals("title");
        String text = rcdata ? entities(pos, close) : new String(buf, pos, close - pos);
        // The end tag itself is left for the next read, which passes it through tag().
        pos = close;
        rawTag = null;
        builder.text(text);
        return true;
    }

    private int indexOf(String s, int from, int limit) {
        next:
        for (int i = from; i <= limit - s.length(); i++) {
            for (int k = 0; k < s.length(); k++) {
                if (buf[i + k] != s.charAt(k)) {
                    continue next;
                }
            }
            return i;
        }
        return -1;
    }

    /** A charset="x" or an http-equiv Content-Type with "charset=x". */
    private void metaCharset(Vector attrs) {
        String charset = null;
        boolean contentType = false;
        String content = null;
        // attrs holds name, value, name, value, and so on; the names are already lowercase because
        // this runs only in HTML mode.
        for (int i = 0; i < attrs.size(); i += 2) {
            String name = (String) attrs.elementAt(i);
            String value = (String) attrs.elementAt(i + 1);
            if (name.equals("charset")) {
                charset = value;
            }
            else if (name.equals("http-equiv")) {
                contentType = value.equalsIgnoreCase("content-type");
            }
            else if (name.equals("content")) {
                content = value;
            }
        }
        if (charset == null && contentType && content != null) {
            // For "text/html; charset=utf-8" this gives "utf-8"; anything after the name stays in
            // it, and only the ends are trimmed.
            int k = content.toLowerCase().indexOf("charset=");
            if (k >= 0) {
                charset = content.substring(k + 8);
            }
        }
        // bytes is set only by parse(), and a locked encoding (one from a BOM or
        // setLockedEncoding) is kept.
        if (charset != null && !locked && bytes != null) {
            switchEncoding(charset);
        }
    }

    /**
     * Decodes the bytes after those read so far in the new charset. Only the first META
     * charset counts.
     */
    private void switchEncoding(String name) {
        // Set first, so even a name that fails or matches the current charset stops later META
        // tags from switching.
        locked = true;
        Charset now = charset(encoding);
        Charset next;
        try {
            next = Charset.forName(name.trim());
        }
        catch (RuntimeException e) {
            return;
        }
        if (next.equals(now)) {
            return;
        }
        // The bytes already consumed are counted by encoding the read text again in the old
        // charset: 100 ASCII chars read as Latin-1 give 100.
        int read = new String(buf, 0, pos).getBytes(now).length;
        // Drops the rest of the buffer, which came from the old decoding.
        len = pos;
        insert(new String(bytes, read, bytes.length - read, next), pos);
        encoding = next.name();
    }

    /** The text with its character references replaced. */
    private String entities(int from, int to) {
        StringBuffer sb = new StringBuffer(to - from);
        for (int i = from; i < to; i++) {
            char c = buf[i];
            if (c == '&') {
                int j = i + 1;
                int code = -1;
                if (j < to && buf[j] == '#') {
                    j++;
                    int radix = 10;
                    if (j < to && (buf[j] == 'x' || buf[j] == 'X')) {
                        radix = 16;
                        j++;
                    }
                    int digits = j;
                    // At most seven digits are taken; decimal "&#65;" and hex "&#x41;" both give
                    // 'A'.
                    while (j < to && j - digits < 7 && Character.digit(buf[j], radix) >= 0) {
                        j++;
                    }
                    if (j > digits) {
                        code = Integer.parseInt(new String(buf, digits, j - digits), radix);
                    }
                }
                else {
                    // A name is the longest run of up to nine letters and digits, looked up whole:
                    // "&amp " gives '&', but "&ampx" is not found and stays as it is.
                    while (j < to && j - i < 10 && Character.isLetterOrDigit(buf[j])) {
                        j++;
                    }
                    Integer named = (Integer) entities.get(new String(buf, i + 1, j - i - 1));
                    if (named != null) {
                        code = named.intValue();
                    }
                }
                if (code >= 0) {
                    if (code >= 128 && code < 160) {
                        // Pages mean windows-1252 by these.
                        sb.append(new String(new byte[] {(byte) code}, Charset.forName("windows-1252")));
                    }
                    else {
                        // Zero and values past the last code point become U+FFFD; seven decimal
                        // digits can exceed it.
                        sb.appendCodePoint(code == 0 || code > Character.MAX_CODE_POINT ? 0xFFFD : code);
                    }
                    // A ';' after the reference is consumed; without one, reading goes on at the
                    // first char after the reference.
                    i = (j < to && buf[j] == ';') ? j : j - 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
