package ice.pilots.html4.swing;

import ice.pilots.html4.DSelectElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

/**
 * The model of a one-line select's combo box: the selected item reaches the element on the
 * combo box's action, on Enter (sync) and when the combo box loses the focus.
 */
class ChoiceModel extends OptionListModel implements ActionListener, FocusListener {

    ChoiceModel(DSelectElement select) {
        super(select);
    }

    void itemChanged() {
    }

    /** Gives the element the selected item, unless item changes are ignored. */
    void sync() {
        if (!ignoreItemChange) {
            super.itemChanged();
        }
    }

    /** Only the combo box's current model syncs. */
    public void actionPerformed(ActionEvent e) {
        if (((JComboBox) e.getSource()).getModel() == this) {
            sync();
        }
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        if (((JComboBox) e.getSource()).getModel() == this) {
            sync();
        }
    }
}
