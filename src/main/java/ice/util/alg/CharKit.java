package ice.util.alg;

/**
 * Character helpers for scanning parts of strings.
 */
public class CharKit {

    /** The first index in [pos, lim) that is not white space, or lim. */
    public static int trimStart(String s, int pos, int lim) {
        while (pos < lim && Character.isWhitespace(s.charAt(pos)))
            pos++;
        return pos;
    }

    /** The end of [pos, lim) with trailing white space cut off. */
    public static int trimEnd(String s, int pos, int lim) {
        while (lim > pos && Character.isWhitespace(s.charAt(lim - 1)))
            lim--;
        return lim;
    }
}
