/*
 * Shows an input element as an AWT button whose label follows the element and whose presses go
 * back to the document. The constructor sets the label, then adds the action listener, and only
 * then calls docView.watch. setBox places the control in the view for its box and syncDom moves
 * and shows or hides it. dispose takes it out by placing it with a null box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A submit, reset or push button input: pressing it is a click on the element.
 */
class FormButton extends Button implements ObjectPainter, Movable, ActionListener {

    private final DocView docView;
    private final DInputElement elem;
    private ObjectBox box;

    FormButton(DocView docView, DInputElement elem) {
        this.docView = docView;
        this.elem = elem;
        // Passing a null attribute sets the label from the element's current value before the
        // button is registered with the view.
        onElementAttrChange(elem, null);
        addActionListener(this);
        docView.watch(this, elem);
    }

    public void actionPerformed(ActionEvent e) {
        // Each press goes to the view as event code 1, together with the element and the AWT
        // event.
        docView.fireEvent(1, elem, e);
    }

    /** The label is the value, else the type's name. */
    public void onElementAttrChange(DElement element, DAttr attr) {
        String value = elem.getValue();
        String type = elem.getType();
        if (value == null) {
            // Example: a submit input with no value attribute reads "Submit", a reset input reads
            // "Reset", and a button input gets an empty label. A value that is present, even an
            // empty one, is used as it stands.
            value = type.equals("submit") ? "Submit" : type.equals("reset") ? "Reset" : "";
        }
        setLabel(value);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        // The view places the control for this box; dispose places it with null instead.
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
