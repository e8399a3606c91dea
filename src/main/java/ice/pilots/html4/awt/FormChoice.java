/*
 * Shows a single-line select element as an AWT Choice listing the text of each option in order.
 * onOptionStructChange rebuilds all items and then the selection, and an option attribute change
 * takes the same full rebuild. onOptionSelectionChange copies only the selected index. The user's
 * pick reaches the element through setSelectedIndexByUser, and onElementAttrChange mirrors the
 * disabled flag into the enabled state.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Choice;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A one-line select: the option the user picks becomes the selected option of the element.
 */
class FormChoice extends Choice implements DSelectElement.SelectPainter, Movable, ItemListener {

    private final DocView docView;
    private final DSelectElement elem;
    private ObjectBox box;

    FormChoice(DocView docView, DSelectElement elem) {
        this.docView = docView;
        this.elem = elem;
        // Items and the selection are taken from the element before the listener is added and
        // before the view watches the control.
        onOptionStructChange();
        addItemListener(this);
        docView.watch(this, elem);
    }

    public void itemStateChanged(ItemEvent e) {
        // Only a differing index is written back, so picking the option the element already has
        // selected is not reported as a user change.
        if (getSelectedIndex() != elem.getSelectedIndex()) {
            elem.setSelectedIndexByUser(getSelectedIndex());
        }
    }

    public void onOptionStructChange() {
        // Clearing and re-adding every text keeps item i equal to the i-th option, which the index
        // copies in both directions depend on.
        removeAll();
        for (DOptionElement o = elem.firstDOption(); o != null; o = elem.nextDOption(o)) {
            add(o.getText());
        }
        onOptionSelectionChange();
    }

    public void onOptionSelectionChange() {
        int i = elem.getSelectedIndex();
        // The range check skips -1, meaning no selected option, and any index past the items.
        // Example: with 3 items, an index of 3 leaves the Choice as it was.
        if (i >= 0 && i < getItemCount()) {
            select(i);
        }
    }

    public void onOptionAttrChange(DOptionElement option, DAttr attr) {
        onOptionStructChange();
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        // Only the disabled flag is read; the element and attribute arguments are not used.
        setEnabled(!elem.getDisabled());
    }

    public void dispose() {
        docView.place(this, null);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        docView.place(this, box);
    }

    public ObjectBox getBox() {
        return box;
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

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    public void setBorderVisible(boolean visible) {
    }

    public void setFontHints(CSSAttribs css) {
    }

    public void draw(Graphics g) {
    }
}
