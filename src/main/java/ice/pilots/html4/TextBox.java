package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

/**
 * The text of a text node, laid out as fragments, one a line, in the coordinates of the
 * containing block. Counts of characters, words and sentences run over the raw text of the node.
 */
class TextBox extends CSSBox {
    private static final Color SELECTION = new Color(0xb4d5fe);
    private final DTextNode textNode;

    // The fragments: the text shown, the node's index of each character of it (one more at the
    // end), the left, the top of the line, the baseline, the width and the line height.
    private int count;
    private String[] texts = new String[2];
    private int[][] maps = new int[2][];
    private int[] xs = new int[2], tops = new int[2], bases = new int[2], ws = new int[2], hs = new int[2];
    /** The fragment the last hit found. */
    private int hit;

    /** First index of each unit type (1 character, 2 word, 3 sentence) and the state before it. */
    private final int[] firstIndex = new int[4], unitCount = new int[4], entryState = new int[4];

    TextBox(DTextNode node, CSSLayout layout) {
        super(node, null, layout, (byte) 3);
        textNode = node;
    }

    void setParentBox(CSSBox parentBox) {
        super.setParentBox(parentBox);
        css = parentBox.css;
    }

    boolean isInline() {
        return true;
    }

    char[] getText() {
        return textNode.text;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
    }

    void startLayout() {
        count = 0;
        char[] t = textNode.text;
        int[] breaks = new int[t.length + 2];
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            if (!isSpace(t[i]) && (i == 0 || isSpace(t[i - 1]))) {
                breaks[n++] = i;
            }
        }
        breaks[n++] = t.length + 1;
        int[] b = new int[n];
        System.arraycopy(breaks, 0, b, 0, n);
        textNode.breakOffset = b;
    }

    /** Words and spaces; with pre the lines of the text, with nowrap spaces that do not break. */
    void collectItems(ArrayList items) {
        char[] t = textNode.text;
        FontMetrics fm = metrics(font(css));
        if (css.white_space == PRE) {
            for (int i = 0; i <= t.length; ) {
                int j = i;
                while (j < t.length && t[j] != '\n') {
                    j++;
                }
                int e = j > i && t[j - 1] == '\r' ? j - 1 : j;
                if (e > i) {
                    items.add(word(BlockBox.Item.WORD, i, e, new String(t, i, e - i).replace('\t', ' '), fm));
                }
                if (j < t.length) {
                    items.add(new BlockBox.Item(BlockBox.Item.BREAK, this));
                }
                i = j + 1;
            }
            return;
        }
        for (int i = 0; i < t.length; ) {
            int j = i;
            boolean space = isSpace(t[i]);
            while (j < t.length && isSpace(t[j]) == space) {
                j++;
            }
            BlockBox.Item it = word(space ? BlockBox.Item.SPACE : BlockBox.Item.WORD, i, j,
                space ? " " : new String(t, i, j - i), fm);
            it.breakable = space && css.white_space != NOWRAP;
            items.add(it);
            i = j;
        }
    }

    private BlockBox.Item word(int kind, int start, int end, String text, FontMetrics fm) {
        BlockBox.Item it = new BlockBox.Item(kind, this);
        it.start = start;
        it.end = end;
        it.text = text;
        it.w = fm.stringWidth(text);
        return it;
    }

    /** Places an item on a line; an item right after the last one on the same line joins it. */
    void addFragment(BlockBox.Item it, int x, int base, int top, int h) {
        int k = count - 1;
        if (k >= 0 && tops[k] == top && maps[k][maps[k].length - 1] == it.start) {
            int[] m = new int[maps[k].length + it.text.length()];
            System.arraycopy(maps[k], 0, m, 0, maps[k].length - 1);
            fill(m, maps[k].length - 1, it);
            maps[k] = m;
            texts[k] += it.text;
            ws[k] += it.w;
            return;
        }
        if (count == xs.length) {
            int n = count * 2;
            texts = (String[]) grow(texts, new String[n]);
            maps = (int[][]) grow(maps, new int[n][]);
            xs = (int[]) grow(xs, new int[n]);
            tops = (int[]) grow(tops, new int[n]);
            bases = (int[]) grow(bases, new int[n]);
            ws = (int[]) grow(ws, new int[n]);
            hs = (int[]) grow(hs, new int[n]);
        }
        texts[count] = it.text;
        maps[count] = new int[it.text.length() + 1];
        fill(maps[count], 0, it);
        xs[count] = x;
        tops[count] = top;
        bases[count] = base;
        ws[count] = it.w;
        hs[count] = h;
        count++;
    }

    private static void fill(int[] map, int from, BlockBox.Item it) {
        int n = it.text.length();
        for (int i = 0; i < n; i++) {
            map[from + i] = it.kind == BlockBox.Item.SPACE ? it.start : it.start + i;
        }
        map[from + n] = it.end;
    }

    private static Object grow(Object from, Object to) {
        System.arraycopy(from, 0, to, 0, java.lang.reflect.Array.getLength(from));
        return to;
    }

    public void paint(Graphics g) {
        if ((css.misc & 1) == 0) {
            return;
        }
        FontMetrics fm = metrics(font(css));
        g.setFont(font(css));
        int selStart = 0, selEnd = 0;
        if (cssLayout.somethingSelected) {
            selStart = cssLayout.getSelectionStart() - firstIndex[1];
            selEnd = cssLayout.getSelectionEnd() - firstIndex[1];
        }
        for (int k = 0; k < count; k++) {
            int from = -1, to = 0;
            for (int i = 0; i < texts[k].length(); i++) {
                if (maps[k][i] >= Math.min(selStart, selEnd) && maps[k][i] < Math.max(selStart, selEnd)) {
                    from = from < 0 ? i : from;
                    to = i + 1;
                }
            }
            if (from >= 0) {
                int x = xs[k] + fm.stringWidth(texts[k].substring(0, from));
                g.setColor(SELECTION);
                g.fillRect(x, tops[k], xs[k] + fm.stringWidth(texts[k].substring(0, to)) - x, hs[k]);
            }
            g.setColor(css.color);
            g.drawString(texts[k], xs[k], bases[k]);
            int d = css.text_decoration;
            if ((d & UNDERLINE) != 0) {
                g.fillRect(xs[k], bases[k] + 1, ws[k], 1);
            }
            if ((d & LINE_THROUGH) != 0) {
                g.fillRect(xs[k], bases[k] - fm.getAscent() / 3, ws[k], 1);
            }
            if ((d & OVERLINE) != 0) {
                g.fillRect(xs[k], bases[k] - fm.getAscent(), ws[k], 1);
            }
        }
    }

    /** Paints the background of the inline box around each fragment. */
    void paintFragmentBackgrounds(Graphics g) {
        for (int k = 0; k < count; k++) {
            g.fillRect(xs[k], tops[k], ws[k], hs[k]);
        }
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        for (int k = 0; k < count; k++) {
            if (x >= xs[k] && x < xs[k] + ws[k] && y >= tops[k] && y < tops[k] + hs[k]) {
                hit = k;
                pt.setLocation(x - xs[k], y - tops[k]);
                return this;
            }
        }
        return null;
    }

    /** The fragments' bounds, absolute. */
    void findBoundingBox(java.awt.Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(0, 0, 0, 0);
        for (int k = 0; k < count; k++) {
            java.awt.Rectangle f = new java.awt.Rectangle(p.x + xs[k], p.y + tops[k], ws[k], hs[k]);
            if (k == 0) {
                r.setBounds(f);
            } else {
                r.add(f);
            }
        }
    }

    /**
     * The node's character index at x in the fragment last hit: of the character under x, or
     * with before false of the one after it.
     */
    int getCharacterIndex(int x, boolean before) {
        if (hit >= count) {
            return 0;
        }
        FontMetrics fm = metrics(font(css));
        String s = texts[hit];
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int cw = fm.charWidth(s.charAt(i));
            if (x < w + cw) {
                return maps[hit][before ? i : i + 1];
            }
            w += cw;
        }
        return maps[hit][s.length()];
    }

    /** The absolute top of the line of this box at the absolute y; lines further down are larger. */
    int getRenderedLineNumber(int y) {
        Point p = new Point();
        findAbsolutePosition(p);
        int line = count == 0 ? p.y : p.y + tops[0];
        for (int k = 0; k < count; k++) {
            if (p.y + tops[k] <= y) {
                line = p.y + tops[k];
            }
        }
        return line;
    }

    // Text access.

    int getCount(int type, Point p) {
        firstIndex[type] = p.x;
        entryState[type] = p.y;
        int n;
        if (type <= 1) {
            n = textNode.text.length;
        } else {
            int[] state = {p.y};
            n = scan(type, state, -1);
            p.y = state[0];
        }
        unitCount[type] = n;
        p.x += n;
        return n;
    }

    int getStartingCharacterOffset() {
        return firstIndex[1];
    }

    CSSBox findChildByIndex(int type, int index) {
        return index >= firstIndex[type] && index < firstIndex[type] + unitCount[type] ? this : null;
    }

    /**
     * Finds where the units (2 words, 3 sentences) start: returns the character index of start
     * number k, or with k below 0 the number of starts; state holds the state before and after.
     */
    private int scan(int type, int[] state, int k) {
        char[] t = textNode.text;
        int s = state[0], n = 0;
        for (int i = 0; i < t.length; i++) {
            char c = t[i];
            boolean space = isSpace(c) || c == '\u00a0';
            if (!space && s == 0) {
                if (n == k) {
                    return i;
                }
                n++;
            }
            if (type == 2) {
                s = space ? 0 : 1;
            } else if (space) {
                s = s == 2 ? 0 : s;
            } else {
                s = c == '.' || c == '!' || c == '?' ? 2 : 1;
            }
        }
        state[0] = s;
        return k < 0 ? n : -1;
    }

    /** The node's character index where the word with the document index starts, or -1. */
    int getCharIndexOfWordAbsolute(int which) {
        return scan(2, new int[] {entryState[2]}, which - firstIndex[2]);
    }

    String getText(int type, int index, AccessPosition pos) {
        char[] t = textNode.text;
        if (type <= 1) {
            pos._characterInDoc = index;
            return String.valueOf(t[index - firstIndex[1]]);
        }
        int start = scan(type, new int[] {entryState[type]}, index - firstIndex[type]);
        if (start < 0) {
            return null;
        }
        int end = start;
        while (end < t.length && (type == 2 ? !isSpace(t[end])
                : !((t[end] == '.' || t[end] == '!' || t[end] == '?') && (end + 1 == t.length || isSpace(t[end + 1]))))) {
            end++;
        }
        if (type == 3 && end < t.length) {
            end++;
        }
        if (type == 2) {
            pos._wordInDoc = index;
        } else {
            pos._sentenceInDoc = index;
        }
        pos._characterInDoc = firstIndex[1] + start;
        return new String(t, start, end - start);
    }
}
