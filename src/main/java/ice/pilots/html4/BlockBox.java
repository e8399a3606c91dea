/*
 * Computes a block's shrink-to-fit widths and lays out its children in order, skipping positioned
 * ones other than relative. Each run of inline and floating children becomes a flat list of Items,
 * which layoutLines breaks into Lines. Each block child is stacked below the one before it. The
 * FloatManager is shared down the tree and its ox and oy hold the current block's offset, so every
 * local y gets fm.oy added before a query and removed after it.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

/**
 * A block: block children are stacked with their margins, runs of inline children are broken
 * into lines at the width, beside the floats of the FloatManager.
 */
class BlockBox extends CSSBox {
    /** The list item's marker: the counter value, or null for a bullet or no list item. */
    String marker;

    BlockBox(DElement elem, CSSAttribs css, CSSLayout layout, byte type) {
        super(elem, css, layout, type);
    }

    /** Floats and inline-level boxes take part in lines; blocks are stacked. */
    private static boolean inFlowLine(CSSBox c) {
        return c.isInline() || c instanceof FloatBox;
    }

    void calcMinMaxWidths() {
        // The children compute their own widths first, because the runs below read their minWidth
        // and maxWidth.
        minWidth = maxWidth = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            c.calcMinMaxWidths();
        }
        for (CSSBox c = first; c != null; ) {
            if (c.isPositioned() && c.css.position != RELATIVE) {
                c = c.next;
            } else if (inFlowLine(c)) {
                ArrayList items = new ArrayList();
                for (; c != null && inFlowLine(c); c = c.next) {
                    c.collectItems(items);
                }
                int lineW = 0, unitW = 0;
                for (int i = 0; i < items.size(); i++) {
                    Item it = (Item) items.get(i);
                    // A forced break ends both the line and the unbreakable unit, while a
                    // breakable space ends only the unit. For word 10, breakable space 4, word 15:
                    // unitW goes 10, 0, 15 and lineW goes 10, 14, 29. That gives minWidth 15 and
                    // maxWidth 29 before text-indent.
                    if (it.kind == Item.BREAK || it.kind == Item.SPACE && it.breakable) {
                        unitW = 0;
                        lineW = it.kind == Item.BREAK ? 0 : lineW + it.w;
                        continue;
                    }
                    // A float raises minWidth to its own minimum and adds its maximum to the
                    // current line.
                    if (it.kind == Item.FLOAT) {
                        minWidth = Math.max(minWidth, it.box.minWidth);
                        maxWidth = Math.max(maxWidth, lineW += it.box.maxWidth);
                        continue;
                    }
                    // An atom starts a unit of its own at its minimum width, while a word or an
                    // unbreakable space lengthens the current unit.
                    unitW = it.kind == Item.ATOM ? it.box.minWidth : unitW + it.w;
                    lineW += it.kind == Item.ATOM ? it.box.maxWidth : it.w;
                    // Only the first item's unit carries text-indent into minWidth, but every line
                    // width includes it in maxWidth.
                    minWidth = Math.max(minWidth, unitW + (i == 0 ? len(css.text_indent) : 0));
                    maxWidth = Math.max(maxWidth, lineW + len(css.text_indent));
                }
            } else {
                minWidth = Math.max(minWidth, c.minWidth);
                maxWidth = Math.max(maxWidth, c.maxWidth);
                c = c.next;
            }
        }
        int outer = extraWidth() + marginLeft() + marginRight();
        // A fixed width sets both widths. A percentage width cannot be resolved without the
        // container, so the content widths are kept.
        if (css.width != UNSET && (css.percentage_flag & 1048576) == 0) {
            minWidth = maxWidth = css.width + outer;
        } else {
            minWidth += outer;
            maxWidth += outer;
        }
    }

    /** Lays the box out in maxWidth, the width its margin box may take. */
    void layout(int maxWidth, int maxHeight, FloatManager fm) {
        if (css.width != UNSET) {
            width = getValueOrPercentage(css.percentage_flag, 1048576, css.width, maxWidth) + extraWidth();
        } else {
            width = maxWidth - marginLeft() - marginRight();
        }
        int cx = css.border_left_width + css.padding_left;
        int cw = Math.max(0, width - extraWidth());
        int y = css.border_top_width + css.padding_top;
        // The bottom margin of the last block child. It is not yet added to y, so it can collapse
        // with whatever follows.
        int pendingMargin = 0;
        for (CSSBox c = first; c != null; ) {
            if (c.isPositioned() && c.css.position != RELATIVE) {
                c = c.next;
            } else if (inFlowLine(c)) {
                ArrayList items = new ArrayList();
                for (; c != null && inFlowLine(c); c = c.next) {
                    c.startLayout();
                    c.collectItems(items);
                }
                int end = layoutLines(items, y + pendingMargin, cx, cw, fm);
                // A run that produced no line leaves y and the pending margin unchanged, so
                // margins still collapse across it.
                if (end > y + pendingMargin) {
                    y = end;
                    pendingMargin = 0;
                }
            } else {
                int clear = c.css.clear;
                if (clear == LEFT || clear == RIGHT || clear == BOTH) {
                    // A clearance lower than the pending margin replaces that margin.
                    int cleared = fm.clearY(y + pendingMargin + fm.oy, clear) - fm.oy;
                    if (cleared > y + pendingMargin) {
                        y = cleared;
                        pendingMargin = 0;
                    }
                }
                // Adjacent margins collapse to the larger one: a bottom margin of 20 followed by a
                // top margin of 10 adds 20.
                y += Math.max(pendingMargin, c.marginTop());
                c.ox = cx + leftMargin(c, cw);
                c.oy = y;
                // The child's floats are placed relative to its own origin, so its offset is added
                // for its layout and taken off again straight after.
                fm.ox += c.ox;
                fm.oy += c.oy;
                c.layout(cw, maxHeight, fm);
                fm.ox -= c.ox;
                fm.oy -= c.oy;
                y += c.height;
                pendingMargin = c.marginBottom();
                c = c.next;
            }
        }
        y += pendingMargin + css.padding_bottom + css.border_bottom_width;
        height = css.height != UNSET
            ? getValueOrPercentage(css.percentage_flag, 8, css.height, maxHeight) + extraHeight() : y;
        if (this == cssLayout.topBox) {
            // The page background, painted over the top box, fills at least the pane.
            height = Math.max(height, maxHeight);
        }
        fm.setFlowEnd(fm.oy + height);
    }

    /** The left margin of a child block, where auto margins beside a width center it. */
    private static int leftMargin(CSSBox c, int cw) {
        // An auto left margin beside a fixed width is computed; every other case uses the box's
        // own margin.
        if (c.css.margin_left != UNSET || c.css.width == UNSET || c.isPositioned()) {
            return c.marginLeft();
        }
        int w = getValueOrPercentage(c.css.percentage_flag, 1048576, c.css.width, cw) + c.extraWidth();
        // When both margins are auto the box is centred: cw 500 and w 300 give 100. With a right
        // margin set, the box is pushed right until only that margin is left.
        return c.css.margin_right == UNSET ? (cw - w) / 2 : cw - w - c.marginRight();
    }

    /**
     * Breaks the items into lines from y between cx and cx + cw; returns the y below the last
     * line.
     */
    private int layoutLines(ArrayList items, int y, int cx, int cw, FloatManager fm) {
        FontMetrics strut = metrics(font(css));
        int strutH = strut.getHeight();
        Line line = new Line(y, cx, cw, fm, strutH);
        // The indent applies only to the first line, because later Lines are created without it.
        line.x += len(css.text_indent);
        // A float that comes after content on a line waits here until that line ends, then goes at
        // the top of the next line.
        ArrayList waiting = new ArrayList();
        Item space = null;
        for (int i = 0; i < items.size(); ) {
            Item it = (Item) items.get(i);
            if (it.kind == Item.BREAK) {
                // A break ends the line even when the line is empty, so consecutive breaks give
                // blank lines of strut height.
                line = endLine(line, true, waiting, strut);
                space = null;
                i++;
                continue;
            }
            if (it.kind == Item.FLOAT) {
                if (line.isEmpty()) {
                    placeFloat((FloatBox) it.box, line, cx, cw, fm);
                } else {
                    waiting.add(it.box);
                }
                i++;
                continue;
            }
            if (it.kind == Item.SPACE && it.breakable) {
                // Spaces at the start of a line are dropped. Any other space is held back and
                // added only if the next unit fits on the same line.
                if (!line.isEmpty()) {
                    space = it;
                }
                i++;
                continue;
            }
            // A unit is the words and unbreakable spaces up to the next break opportunity, or a
            // single atom. It is placed or moved as a whole.
            int j = i, unitW = 0;
            while (j < items.size()) {
                Item u = (Item) items.get(j);
                if (u.kind == Item.BREAK || u.kind == Item.FLOAT || u.kind == Item.SPACE && u.breakable
                    || u.kind == Item.ATOM && j > i) {
                    break;
                }
                unitW += u.w;
                j++;
                if (u.kind == Item.ATOM) {
                    break;
                }
            }
            int spaceW = space == null ? 0 : space.w;
            // A unit that does not fit after existing content ends the line, and the held space is
            // dropped with it.
            if (!line.isEmpty() && line.x + spaceW + unitW > line.right) {
                line = endLine(line, false, waiting, strut);
                space = null;
                spaceW = 0;
            }
            // An empty line too narrow for the unit is restarted at the y from fm.nextY, when that
            // is lower, and the same unit is tried again. Otherwise the unit is placed even though
            // it is wider than the line.
            if (line.isEmpty() && line.x + unitW > line.right) {
                int below = fm.nextY(line.top + fm.oy) - fm.oy;
                if (below > line.top) {
                    line = new Line(below, cx, cw, fm, strutH);
                    continue;
                }
            }
            if (space != null) {
                line.add(space);
                space = null;
            }
            for (; i < j; i++) {
                line.add((Item) items.get(i));
            }
        }
        if (!line.isEmpty()) {
            line = endLine(line, false, waiting, strut);
        }
        for (int k = 0; k < waiting.size(); k++) {
            placeFloat((FloatBox) waiting.get(k), line, cx, cw, fm);
        }
        // This is the top of the unfilled line after the last one. It equals the starting y when
        // no line was ended.
        return line.top;
    }

    private void placeFloat(FloatBox fb, Line line, int cx, int cw, FloatManager fm) {
        fb.layoutFloat(cw);
        // place gets the y and the band edges in the manager's coordinates, then the float's
        // offsets are shifted back by fm.ox and fm.oy. The line is narrowed around the new float.
        fm.place(fb, line.top + fm.oy, cx + fm.ox, cx + cw + fm.ox);
        fb.ox -= fm.ox;
        fb.oy -= fm.oy;
        line.narrow(fm);
    }

    /** Sets the line's boxes in place and returns the next line. */
    private Line endLine(Line line, boolean forced, ArrayList waiting, FontMetrics strut) {
        // A set line-height splits its extra space evenly: line-height 20 with ascent 12 and
        // descent 4 gives 14 above the baseline and 6 below.
        int asc = strut.getAscent() + strut.getLeading() / 2, desc = strut.getHeight() - asc;
        if (css.line_height != UNSET) {
            asc = (css.line_height + strut.getAscent() - strut.getDescent()) / 2;
            desc = css.line_height - asc;
        }
        if (line.isEmpty() && !forced) {
            return line;
        }
        for (int k = 0; k < line.items.size(); k++) {
            Item it = (Item) line.items.get(k);
            asc = Math.max(asc, it.ascent());
            desc = Math.max(desc, it.descent());
        }
        int free = line.right - line.x;
        // Alignment shifts the whole line by the free space: half of it for centre, all of it for
        // right.
        int shift = css.text_align == CENTER ? free / 2 : css.text_align == RIGHT ? free : 0;
        int base = line.top + asc;
        for (int k = 0; k < line.items.size(); k++) {
            Item it = (Item) line.items.get(k);
            int x = line.xs[k] + shift;
            if (it.kind == Item.ATOM) {
                it.box.ox = x + it.box.marginLeft();
                // An atom's bottom margin edge sits on the baseline, which matches Item.ascent
                // counting its whole height.
                it.box.oy = base - it.box.height - it.box.marginBottom();
            } else {
                ((TextBox) it.box).addFragment(it, x, base, line.top, asc + desc);
            }
        }
        // The next line starts from the full content band and narrows itself against the floats at
        // its new top.
        Line nextLine = new Line(base + desc, line.left0, line.width0, line.fm, strut.getHeight());
        for (int k = 0; k < waiting.size(); k++) {
            placeFloat((FloatBox) waiting.get(k), nextLine, line.left0, line.width0, line.fm);
        }
        waiting.clear();
        return nextLine;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (css.display == LIST_ITEM && (css.misc & 1) != 0) {
            paintMarker(g);
        }
    }

    /** Paints the marker left of the first line. */
    private void paintMarker(Graphics g) {
        FontMetrics fm = metrics(font(css));
        int top = oy + css.border_top_width + css.padding_top;
        int base = top + fm.getAscent();
        g.setColor(css.color);
        g.setFont(font(css));
        int x = ox + css.border_left_width + css.padding_left;
        int lst = css.list_style_type;
        if (lst == DISC || lst == CIRCLE || lst == SQUARE) {
            // Bullets scale with the font: an ascent of 12 gives a 4-pixel mark, set left of the
            // content by one space plus one and a half marks.
            int s = Math.max(3, fm.getAscent() / 3);
            int bx = x - s - fm.charWidth(' ') - s / 2, by = base - fm.getAscent() / 3 - s / 2 - 1;
            if (lst == DISC) {
                g.fillOval(bx, by, s, s);
            } else if (lst == CIRCLE) {
                g.drawOval(bx, by, s, s);
            } else {
                g.fillRect(bx, by, s, s);
            }
        } else if (marker != null && lst != NONE) {
            // Other list styles draw the counter followed by ". ", right-aligned against the
            // content's left edge.
            String s = marker + ". ";
            g.drawString(s, x - fm.stringWidth(s), base);
        }
    }

    /** Words and sentences do not run on from one block into the next. */
    int getCount(int type, Point p) {
        // p.y is zeroed before and after the children are counted, so its value neither enters
        // this block nor leaves it.
        p.y = 0;
        int n = super.getCount(type, p);
        p.y = 0;
        return n;
    }

    /**
     * One line being filled: its top, the free band beside the floats, the items placed and
     * their x.
     */
    private static final class Line {
        final FloatManager fm;
        final int left0, width0, h;
        int top, left, right, x;
        ArrayList items = new ArrayList();
        int[] xs = new int[8];

        Line(int top, int left0, int width0, FloatManager fm, int h) {
            this.top = top;
            this.left0 = left0;
            this.width0 = width0;
            this.fm = fm;
            this.h = h;
            narrow(fm);
        }

        void narrow(FloatManager fm) {
            // The band beside the floats over the line's height, converted to local x and kept
            // within the content box.
            left = Math.max(left0, fm.leftEdge(top + fm.oy, h) - fm.ox);
            right = Math.min(left0 + width0, fm.rightEdge(top + fm.oy, h) - fm.ox);
            if (isEmpty()) {
                // x follows the left edge only while the line is empty, so a larger text-indent is
                // kept and items already placed never move.
                x = Math.max(x, left);
            }
        }

        boolean isEmpty() {
            return items.isEmpty();
        }

        void add(Item it) {
            if (items.size() == xs.length) {
                int[] n = new int[xs.length * 2];
                System.arraycopy(xs, 0, n, 0, xs.length);
                xs = n;
            }
            xs[items.size()] = x;
            items.add(it);
            x += it.w;
        }
    }

    /** A piece of inline content: a word, a space, an atomic box, a float or a line break. */
    static final class Item {
        static final int WORD = 0, SPACE = 1, ATOM = 2, FLOAT = 3, BREAK = 4;
        final int kind;
        final CSSBox box;
        /** The range of the text box's characters, and the text shown for them. */
        int start, end;
        String text;
        int w;
        /** A line may break at this space. */
        boolean breakable;

        Item(int kind, CSSBox box) {
            this.kind = kind;
            this.box = box;
        }

        int ascent() {
            if (kind == ATOM) {
                // An atom's whole margin box lies above the baseline, so its descent is 0.
                return box.height + box.marginTop() + box.marginBottom();
            }
            return lineMetric(true);
        }

        int descent() {
            return kind == ATOM ? 0 : lineMetric(false);
        }

        private int lineMetric(boolean ascent) {
            FontMetrics fm = metrics(font(box.css));
            int a = fm.getAscent() + fm.getLeading() / 2, d = fm.getHeight() - a;
            if (box.css.line_height != UNSET) {
                a = (box.css.line_height + fm.getAscent() - fm.getDescent()) / 2;
                d = box.css.line_height - a;
            }
            return ascent ? a : d;
        }
    }
}
