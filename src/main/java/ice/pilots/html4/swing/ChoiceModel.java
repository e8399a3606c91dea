package ice.pilots.html4.swing;

import ice.pilots.html4.DSelectElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/** Skeleton: filled by the Swing toolkit issue. */
class ChoiceModel extends OptionListModel implements ActionListener, FocusListener {
    ChoiceModel(DSelectElement select) { super(select); }
    void sync() { throw new UnsupportedOperationException("skeleton"); }
    public void actionPerformed(ActionEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void focusGained(FocusEvent e) { throw new UnsupportedOperationException("skeleton"); }
    public void focusLost(FocusEvent e) { throw new UnsupportedOperationException("skeleton"); }
}
