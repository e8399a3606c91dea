package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The texts of a select's options, read when the model is made. An item the user selects
 * becomes the element's selected option, unless ignoreItemChange is set.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {

    boolean ignoreItemChange;
    private final DSelectElement select;
    private final Vector items = new Vector();
    private int selected = -1;

    OptionListModel(DSelectElement select) {
        this.select = select;
        for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o)) {
            items.addElement(o.getText());
        }
    }

    public int getSize() {
        return items.size();
    }

    public Object getElementAt(int index) {
        return items.elementAt(index);
    }

    public Object getSelectedItem() {
        return selected < 0 ? null : items.elementAt(selected);
    }

    /** The item is one of this model's: the index of that very object, for options of one text. */
    public void setSelectedItem(Object item) {
        selected = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) == item) {
                selected = i;
            }
        }
        fireContentsChanged(this, -1, -1);
        if (!ignoreItemChange) {
            itemChanged();
        }
    }

    /** Gives the element the selected item, when it has another. */
    void itemChanged() {
        if (selected >= 0 && selected != select.getSelectedIndex()) {
            select.setSelectedIndexByUser(selected);
        }
    }
}
