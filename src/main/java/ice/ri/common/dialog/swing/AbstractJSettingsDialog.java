package ice.ri.common.dialog.swing;

import ice.ri.common.dialog.SettingsDialogInterface;
import ice.ri.common.dialog.SettingsDialogPanelGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 *
 * <p/>
 * <b>
 * The <code>AbstractJSettingsDialog</code> class is a swing implementation of a generic settings
 * dialog.
 *
 */
public abstract class AbstractJSettingsDialog extends JDialog
        implements SettingsDialogInterface, ActionListener {

    /**
     * <code>OK_CANCEL_APPLY</code> display type field
     */
    public static final int OK_CANCEL_APPLY = 1;

    /**
     * <code>OK_CANCEL</code> display type field
     */
    public static final int OK_CANCEL = 2;

    /**
     * <code>Vector</code> of the panel groups
     */
    protected Vector panelGroups;

    /**
     * <code>Vector</code> of the panels
     */
    protected Vector panels;

    /**
     * <code>boolean</code> flag to inidicate the changed state of the dialog
     */
    private boolean changed;

    /**
     * <code>int</code> button display type
     */
    protected int displayType = OK_CANCEL_APPLY;

    /**
     * <code>JButton</code> ok button
     */
    protected JButton okButton;

    /**
     * <code>JButton</code> apply button
     */
    protected JButton applyButton;

    /**
     * <code>JButton</code> cancel button
     */
    protected JButton cancelButton;

    /**
     * Constructor.
     *
     * @param aFrame  <code>JFrame</code> the application.
     * @param aTitle  <code>String</code> the title.
     * @param aWidth  <code>int</code>
     * @param aHeight <code>int</code>
     */
    public AbstractJSettingsDialog(JFrame aFrame, String aTitle, int aWidth, int aHeight) {
        // The dialog is modal and centered over its owner. For example, a frame at x=100 with
        // width 800 and a dialog width of 400 gives x = 100 + (800 - 400) / 2 = 300. A dialog
        // larger than its owner gets a negative offset and extends past it.
        super(aFrame, aTitle, true);
        this.setBounds(aFrame.getX() + (aFrame.getWidth() - aWidth) / 2,
                aFrame.getY() + (aFrame.getHeight() - aHeight) / 2,
                aWidth, aHeight);
        initComponents();
    }

    /**
     * Constructor.
     *
     * @param aDialog <code>JDialog</code> the anchor dialog.
     * @param aTitle  <code>String</code> the title.
     * @param aWidth  <code>int</code>
     * @param aHeight <code>int</code>
     */
    public AbstractJSettingsDialog(JDialog aDialog, String aTitle, int aWidth, int aHeight) {
        super(aDialog, aTitle, true);
        this.setBounds(aDialog.getX() + (aDialog.getWidth() - aWidth) / 2,
                aDialog.getY() + (aDialog.getHeight() - aHeight) / 2,
                aWidth, aHeight);
        initComponents();
    }

    /**
     * Initializes the gui components.
     */
    private void initComponents() {
        panelGroups = new Vector();
        panels = new Vector();
        changed = false;
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setMnemonic('O');
        applyButton = new JButton("Apply");
        applyButton.setMnemonic('A');
        applyButton.addActionListener(this);
        // Apply stays disabled until setHasChanged(true) is called.
        applyButton.setEnabled(false);
        cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(this);
    }

    /**
     * Shows the dialog.
     */
    public void showDialog() {
        setGui();
        setVisible(true);
    }

    /**
     * Sets the visibility.
     *
     * @param b <code>boolean</code> true to set visible, false to set not visible
     */
    public void setVisible(boolean b) {
        // Every call to setVisible(true) runs setGui, so setGui is called each time the dialog is
        // shown.
        if (b)
            setGui();
        super.setVisible(b);
    }

    /**
     * Sets the button display.
     *
     * @param aType <code>int</code> the display type
     */
    public void setButtonDisplay(int aType) {
        // Any value other than OK_CANCEL falls back to OK_CANCEL_APPLY.
        if (aType == OK_CANCEL)
            displayType = OK_CANCEL;
        else
            displayType = OK_CANCEL_APPLY;
    }

    /**
     * Returns the button display type.
     *
     * @return <code>int</code> the button display type
     */
    public int getButtonDisplay() {
        return displayType;
    }

    /**
     * Set the gui of the dialog.
     */
    public abstract void setGui();

    /**
     * {@inheritDoc}
     */
    public void setHasChanged(boolean aChange) {
        changed = aChange;
        // The Apply button's enabled state always follows the change flag.
        applyButton.setEnabled(aChange);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChanged() {
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    public void add(SettingsDialogPanelGroup aGroup) {
        panelGroups.add(aGroup);
    }

    /**
     * {@inheritDoc}
     */
    public void add(AbstractJSettingsDialogPanel aPanel) {
        panels.add(aPanel);
    }

    /**
     * {@inheritDoc}
     */
    public boolean save() {
        // Only panels whose own flag is set are saved. Their results are ignored, and the method
        // always returns true.
        boolean b = true;
        AbstractJSettingsDialogPanel panel;
        // cycle through and call save
        for (Enumeration e = panels.elements(); e.hasMoreElements();) {
            panel = (AbstractJSettingsDialogPanel) e.nextElement();
            if (panel.hasChanged())
                panel.save();
        }
        SettingsDialogPanelGroup group;
        for (Enumeration e = panelGroups.elements(); e.hasMoreElements();) {
            group = (SettingsDialogPanelGroup) e.nextElement();
            for (Enumeration e2 = group.getPanels().elements(); e2.hasMoreElements();) {
                panel = (AbstractJSettingsDialogPanel) e2.nextElement();
                if (panel.hasChanged())
                    panel.save();
            }
        }
        return b;
    }

    /**
     * {@inheritDoc}
     */
    public boolean cancel() {
        boolean b = true;
        AbstractJSettingsDialogPanel panel;
        // cycle through
        for (Enumeration e = panels.elements(); e.hasMoreElements();) {
            panel = (AbstractJSettingsDialogPanel) e.nextElement();
            // Unlike save, cancel checks the dialog-wide flag. When anything changed, every panel
            // is cancelled, including panels that did not change.
            if (changed == true)
                panel.cancel();
        }
        SettingsDialogPanelGroup group;
        for (Enumeration e = panelGroups.elements(); e.hasMoreElements();) {
            group = (SettingsDialogPanelGroup) e.nextElement();
            for (Enumeration e2 = group.getPanels().elements(); e2.hasMoreElements();) {
                panel = (AbstractJSettingsDialogPanel) e2.nextElement();
                if (changed == true)
                    panel.cancel();
            }
        }
        return b;
    }

    /**
     * Handles the action events for the buttons.
     *
     * @param e <code>ActionEvent</code> event to handle
     */
    public void actionPerformed(ActionEvent e) {
        // The commands match the button labels because a JButton's default action command is its
        // text. Renaming a button's label changes its command and would stop that button from
        // working here.
        String command = e.getActionCommand();
        // save the changes
        if (command.equals("OK")) {
            if (changed)
                save();
            setVisible(false);
            dispose();
        }
        // save the changes
        if (command.equals("Apply") && changed) {
            save();
            // Only the button is disabled; the change flag itself is left as it is.
            applyButton.setEnabled(false);
        }
        // discard the changes and close the dialog
        if (command.equals("Cancel")) {
            if (changed)
                cancel();
            setVisible(false);
            dispose();
        }
    }
}
