package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The CSS counters while the boxes are built: each name has a stack of instances, the innermost
 * last, as counter-reset opens them and the end of the element that reset them closes them.
 */
class CSSCounters {

    private Hashtable counters = new Hashtable();

    void clear() {
        counters = new Hashtable();
    }

    private Stack stack(String name) {
        Stack s = (Stack) counters.get(name);
        if (s == null) {
            s = new Stack();
            counters.put(name, s);
        }
        return s;
    }

    /** Opens an instance of each counter of a counter-reset list (names, each with an Integer). */
    void resetCounters(Vector pairs) {
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            stack((String) pairs.elementAt(i)).push(pairs.elementAt(i + 1));
        }
    }

    /** Closes the instances resetCounters opened for the same list. */
    void removeCounters(Vector pairs) {
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            Stack s = stack((String) pairs.elementAt(i));
            if (!s.isEmpty()) {
                s.pop();
            }
        }
    }

    /** Adds to the innermost instance of each counter of a counter-increment list. */
    void incCounters(Vector pairs) {
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            Stack s = stack((String) pairs.elementAt(i));
            int by = ((Integer) pairs.elementAt(i + 1)).intValue();
            if (s.isEmpty()) {
                s.push(new Integer(by));
            }
            else {
                s.push(new Integer(((Integer) s.pop()).intValue() + by));
            }
        }
    }

    /**
     * Opens at 0 the counters that the content list (of a :before or :after style) shows and
     * that no element has reset.
     */
    void updateCounters(Vector content) {
        for (int i = 0; i < content.size(); i++) {
            if (content.elementAt(i) instanceof String[]) {
                String[] item = (String[]) content.elementAt(i);
                Stack s = item.length == 3 ? stack(item[0]) : null;
                if (s != null && s.isEmpty()) {
                    s.push(new Integer(0));
                }
            }
        }
    }

    /**
     * The innermost instance of the counter, or with nested all of its instances joined by sep,
     * in the list style (a value id: decimal, lower-roman, upper-alpha, disc, none...).
     */
    String getCounterValue(String name, boolean nested, String sep, int listStyle) {
        Stack s = stack(name);
        if (s.isEmpty()) {
            return format(0, listStyle);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = nested ? 0 : s.size() - 1; i < s.size(); i++) {
            sb.append(i > 0 && nested ? sep : "").append(format(((Integer) s.elementAt(i)).intValue(), listStyle));
        }
        return sb.toString();
    }

    private static String format(int n, int listStyle) {
        String style = CSSLookup.VALUES[listStyle];
        switch (style) {
            case "none":
                return "";
            case "disc":
                return "\u2022";
            case "circle":
                return "\u25e6";
            case "square":
                return "\u25aa";
            case "decimal-leading-zero":
                return (n >= 0 && n < 10 ? "0" : "") + n;
            case "lower-roman":
            case "upper-roman":
                if (n > 0 && n < 4000) {
                    String roman = roman(n);
                    return style.startsWith("lower") ? roman.toLowerCase() : roman;
                }
                break;
            case "lower-alpha":
            case "lower-latin":
            case "upper-alpha":
            case "upper-latin":
            case "lower-greek":
                if (n > 0) {
                    char a = style.equals("lower-greek") ? '\u03b1' : style.startsWith("lower") ? 'a' : 'A';
                    int base = style.equals("lower-greek") ? 24 : 26;
                    String letters = "";
                    for (; n > 0; n = (n - 1) / base) {
                        // final sigma (U+03C2) has no capital and is left out of the Greek count
                        char c = (char) (a + (n - 1) % base);
                        letters = (char) (c >= '\u03c2' && a == '\u03b1' ? c + 1 : c) + letters;
                    }
                    return letters;
                }
                break;
        }
        return String.valueOf(n);
    }

    private static String roman(int n) {
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) {
                sb.append(digits[i]);
            }
        }
        return sb.toString();
    }
}
