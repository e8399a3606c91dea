/*
 * Keeps an AWT Checkbox and a checkbox or radio input element agreeing on the checked state. User
 * clicks reach itemStateChanged, which writes the state into the element, and element changes
 * reach onElementAttrChange, which writes it back into the component. Each direction compares the
 * two states first, so an update that echoes back finds them equal and stops. Placement goes
 * through setBox, syncDom and dispose, as for the other controls.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A check box, or a radio button: a radio button is alone in its CheckboxGroup, as the
 * element unchecks the other buttons of its group.
 */
class FormCheckbox extends Checkbox implements ObjectPainter, Movable, ItemListener {

    private final DocView docView;
    private final DInputElement elem;
    private ObjectBox box;

    FormCheckbox(DocView docView, DInputElement elem) {
        this.docView = docView;
        this.elem = elem;
        if (elem.getType().equals("radio")) {
            // A fresh group for each radio makes AWT draw the radio style; no other control is
            // ever added to this group.
            setCheckboxGroup(new CheckboxGroup());
        }
        // The initial state comes from the element before the listener is attached.
        setState(elem.getChecked());
        addItemListener(this);
        docView.watch(this, elem);
    }

    public void itemStateChanged(ItemEvent e) {
        // Only a real difference is written, so a change that comes back here with equal states
        // does nothing more.
        if (getState() != elem.getChecked()) {
            elem.setChecked(getState());
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        if (getState() != elem.getChecked()) {
            // A group keeps its selected box checked: a radio is unchecked by clearing its group.
            if (getCheckboxGroup() != null && !elem.getChecked()) {
                getCheckboxGroup().setSelectedCheckbox(null);
            }
            // With the group cleared first, setState(false) leaves the radio unchecked.
            setState(elem.getChecked());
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
