/*
 * Binds a text or password input element to an AWT TextField in both directions. Typing reaches
 * textValueChanged, which writes the field's text into the element's value, and an element change
 * reaches onElementAttrChange, which writes the value into the field. Both sides compare before
 * writing, so an update that comes back finds equal text and stops. The column count comes from
 * the size attribute through FormTextArea.number, and is 20 when the attribute is missing or not a
 * positive number.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * A text or password input: what the user types becomes the element's value.
 */
class FormInputText extends TextField implements ObjectPainter, Movable, TextListener {

    private final DocView docView;
    private final DInputElement elem;
    private ObjectBox box;

    FormInputText(DocView docView, DInputElement elem) {
        super(FormTextArea.number(elem.getAttribute("size"), 20));
        this.docView = docView;
        this.elem = elem;
        if (elem.getType().equals("password")) {
            // A password field echoes each typed character as an asterisk, while the element's
            // value receives the real text.
            setEchoChar('*');
        }
        onElementAttrChange(elem, null);
        addTextListener(this);
        docView.watch(this, elem);
    }

    public void textValueChanged(TextEvent e) {
        if (!getText().equals(elem.getValue())) {
            elem.setValue(getText());
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        String value = elem.getValue();
        // A missing value is shown as an empty field.
        if (value == null) {
            value = "";
        }
        // The text is set only on a real difference, so an echo of the user's own typing does not
        // set the text again.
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
