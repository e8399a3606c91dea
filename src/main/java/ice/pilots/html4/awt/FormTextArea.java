/*
 * Binds a textarea element to an AWT TextArea in both directions, and holds the number parser that
 * the other form controls use for their size attributes. The area is created empty, with rows and
 * cols from the element's attributes (2 and 20 by default) and a vertical scrollbar only. The
 * element's value is copied in before the text listener is added. Typing writes into the element
 * and element changes write into the area, each only when the two differ.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * A TEXTAREA of its rows and cols: what the user types becomes the element's value.
 */
class FormTextArea extends TextArea implements ObjectPainter, Movable, TextListener {

    private final DocView docView;
    private final DTextAreaElement elem;
    private ObjectBox box;

    FormTextArea(DocView docView, DTextAreaElement elem) {
        super("", number(elem.getAttribute("rows"), 2), number(elem.getAttribute("cols"), 20),
              SCROLLBARS_VERTICAL_ONLY);
        this.docView = docView;
        this.elem = elem;
        // A null attribute loads the element's current value before the listener exists.
        onElementAttrChange(elem, null);
        addTextListener(this);
        docView.watch(this, elem);
    }

    /** The positive number the attribute gives, else def. */
    static int number(String attr, int def) {
        try {
            // Example: " 12 " gives 12, while "0" or "-3" gives def. "abc" gives def through
            // NumberFormatException, and a null attribute gives def through the
            // NullPointerException from trim; both are RuntimeExceptions.
            int n = Integer.parseInt(attr.trim());
            return n > 0 ? n : def;
        }
        catch (RuntimeException e) {
            return def;
        }
    }

    public void textValueChanged(TextEvent e) {
        // Writing only on a difference keeps an update that comes back from the element from
        // setting the same value again.
        if (!getText().equals(elem.getValue())) {
            elem.setValue(getText());
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        String value = elem.getValue();
        if (value == null) {
            value = "";
        }
        // A null value shows as empty, and the text is set only when it differs from what the area
        // already holds.
        if (!value.equals(getText())) {
            setText(value);
        }
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        docView.place(this, box);
    }

    public ObjectBox getBox() {
        return box;
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    public int getPrefWidth() {
        return getPreferredSize().width;
    }

    public int getPrefHeight() {
        return getPreferredSize().height;
    }

    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }

    public void dispose() {
        docView.place(this, null);
    }

    public void draw(Graphics g) {
    }
}
