package ice.pilots.html4.swing;

import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/** Skeleton: filled by the Swing toolkit issue. */
class OptionListModel extends AbstractListModel implements ComboBoxModel {
    boolean ignoreItemChange;
    OptionListModel(DSelectElement select) { throw new UnsupportedOperationException("skeleton"); }
    public int getSize() { throw new UnsupportedOperationException("skeleton"); }
    public Object getElementAt(int index) { throw new UnsupportedOperationException("skeleton"); }
    public void setSelectedItem(Object item) { throw new UnsupportedOperationException("skeleton"); }
    public Object getSelectedItem() { throw new UnsupportedOperationException("skeleton"); }
}
