/*
 * A replaced element's box: it takes its style and node from the box it is placed in, gives its
 * ObjectPainter the content size, and enters the line as one atom whose width includes its
 * margins. paint draws the border and then the painter at the content origin. getDomNode maps a
 * point to the first AREA of the element's image map whose shape contains it.
 */
package ice.pilots.html4;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Places the painter of a replaced element in the flow, at the size the style gives or the
 * painter wants, and maps points to the areas of its image map.
 */
public class ObjectBox extends CSSBox {
    private static final int SHAPE = DOM.attrId("shape"), COORDS = DOM.attrId("coords");

    final ObjectPainter painter;

    ObjectBox(ObjectPainter painter, CSSLayout layout) {
        // There is no element or style yet; setParentBox supplies both.
        super(null, null, layout, (byte) 4);
        this.painter = painter;
    }

    void setParentBox(CSSBox parentBox) {
        super.setParentBox(parentBox);
        css = parentBox.css;
        node = parentBox.node;
    }

    boolean isInline() {
        return true;
    }

    public CSSAttribs getCSSAttribs() {
        return css;
    }

    public boolean checkIfVisible() {
        return (css.misc & 1) != 0;
    }

    void startLayout() {
        // The style's size is used unless it is unset or flagged in percentage_flag; otherwise the
        // painter's preferred size is used.
        width = css.width != UNSET && (css.percentage_flag & 1048576) == 0 ? css.width : painter.getPrefWidth();
        height = css.height != UNSET && (css.percentage_flag & 8) == 0 ? css.height : painter.getPrefHeight();
        // The box size includes the extras, and the painter gets the size without them: a width of
        // 100 with 10 extra makes the box 110 and the painter 100.
        width += extraWidth();
        height += extraHeight();
        painter.setPainterSize(width - extraWidth(), height - extraHeight());
    }

    void calcMinMaxWidths() {
        startLayout();
        // The size is fixed, so the narrowest and widest widths are the same.
        minWidth = maxWidth = width + marginLeft() + marginRight();
    }

    void collectItems(ArrayList items) {
        BlockBox.Item it = new BlockBox.Item(BlockBox.Item.ATOM, this);
        it.w = width + marginLeft() + marginRight();
        items.add(it);
    }

    public void paint(Graphics g) {
        if (!checkIfVisible()) {
            return;
        }
        paintBorder(g, ox, oy);
        // The painter draws at the content origin, inside the border and padding.
        int x = ox + css.border_left_width + css.padding_left, y = oy + css.border_top_width + css.padding_top;
        g.translate(x, y);
        cssLayout.paintCallback(g, painter);
        g.translate(-x, -y);
    }

    /** The AREA of the element's image map at x, y, or the element. */
    DNode getDomNode(int x, int y) {
        String usemap = ((DElement) node).getAttribute(112);
        // The attribute value loses its first char before the lookup, so a value shorter than two
        // chars names no map.
        if (usemap == null || usemap.length() < 2) {
            return node;
        }
        Node map = node.doc.getMaps().namedItem(usemap.substring(1));
        if (!(map instanceof DMapElement)) {
            return node;
        }
        DNodeList areas = (DNodeList) ((DMapElement) map).getAreas();
        for (int i = 0; i < areas.getLength(); i++) {
            DElement area = (DElement) areas.item(i);
            String coords = area.getAttribute(COORDS);
            // Coordinates are split on spaces and commas.
            if (coords != null && contains(area.getAttribute(SHAPE), coords.split("[ ,]+"), x, y)) {
                return area;
            }
        }
        return node;
    }

    private static boolean contains(String shape, String[] c, int x, int y) {
        int[] v = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            // A value that does not parse counts as 0.
            v[i] = CSSUtil.parseInt(c[i], 0);
        }
        if ("circle".equalsIgnoreCase(shape) && v.length >= 3) {
            // Inside when the squared distance is at most the squared radius: center 10,10, radius
            // 5 and point 13,14 give 9 + 16 = 25, which is inside.
            return (x - v[0]) * (x - v[0]) + (y - v[1]) * (y - v[1]) <= v[2] * v[2];
        }
        if (("poly".equalsIgnoreCase(shape) || "polygon".equalsIgnoreCase(shape)) && v.length >= 6) {
            Polygon p = new Polygon();
            // Three points are needed; an odd last value is ignored.
            for (int i = 0; i + 1 < v.length; i += 2) {
                p.addPoint(v[i], v[i + 1]);
            }
            return p.contains(x, y);
        }
        // Any other shape, or none, is a rectangle with its left and top edges inside and its
        // right and bottom edges outside.
        return v.length >= 4 && x >= v[0] && y >= v[1] && x < v[2] && y < v[3];
    }

    /** An area of the map got or lost the focus: the map is repainted. */
    void onBoxFocusChange(DNode area, int type) {
        if (cssLayout.docPane != null) {
            cssLayout.docPane.reqRepaint();
        }
    }

    /** A component painter takes the colours of the style. */
    void updatePainterColors() {
        if (painter instanceof Component) {
            Component c = (Component) painter;
            c.setForeground(css.color);
            if (css.background_color != null) {
                c.setBackground(css.background_color);
            }
        }
    }
}
