package ice.ri.common.dialog.swing;

import ice.ri.common.dialog.SettingsDialogPanelGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 *
 * <p/>
 * <b>
 * The <code>JTabbedSettingsDialog</code> class is an implementation for this framework using panels
 * and tabs.
 * </b><p>
 * <p/>
 * The settings dialog utilizes <code>GridBagLayout</code>.
 *
 */
public class JTabbedSettingsDialog extends AbstractJSettingsDialog {

    /**
     * <code>JTabbedPane</code> pane to hold the tabs
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * <code>GridBagConstraints</code> to place the panel
     */
    private GridBagConstraints constraints;

    /**
     * <code>JPanel</code> button panel
     */
    private JPanel buttonPanel;

    /**
     * Constructor.
     *
     * @param aFrame  <code>JFrame</code> the application
     * @param aTitle  <code>String</code> the title
     * @param aWidth  <code>int</code> the width
     * @param aHeight <code>int</code> the height
     */
    public JTabbedSettingsDialog(JFrame aFrame, String aTitle, int aWidth, int aHeight) {
        super(aFrame, aTitle, aWidth, aHeight);
    }

    /**
     * Builds the gui for the dialog.
     */
    public void setGui() {
        tabbedPane.setBorder(new EmptyBorder(new Insets(0, 4, 0, 4)));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        setResizable(false);
        GridBagLayout gbl = new GridBagLayout();
        constraints = new GridBagConstraints();
        buttonPanel = new JPanel(gbl, true);
        constraints.insets = new Insets(5, 5, 5, 5);
        // The buttons occupy columns 1 to 3. Apply is placed only for OK_CANCEL_APPLY, which is
        // read when the dialog is shown.
        placeComponent(okButton, 1, 1);
        placeComponent(cancelButton, 2, 1);
        // check the button display
        if (displayType == OK_CANCEL_APPLY)
            placeComponent(applyButton, 3, 1);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * {@inheritDoc}
     */
    public void add(SettingsDialogPanelGroup aGroup) {
        super.add(aGroup);
        // Group panels become tabs but are not added to the panels vector, so save and cancel
        // reach them only through panelGroups.
        for (Enumeration e = aGroup.getPanels().elements(); e.hasMoreElements();) {
            Component c = (AbstractJSettingsDialogPanel) e.nextElement();
            tabbedPane.addTab(c.getName(), c);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void add(AbstractJSettingsDialogPanel aPanel) {
        super.add(aPanel);
        // Each panel becomes a tab titled with its name, in the order the panels are added.
        tabbedPane.addTab(aPanel.getName(), aPanel);
    }

    /**
     * Helper method for placing components in the grid.
     *
     * @param c <code>Component</code> to place in this grid
     * @param x <code>int</code> the column
     * @param y <code>int</code> the row
     */
    private void placeComponent(Component c, int x, int y) {
        constraints.gridx = x;
        constraints.gridy = y;
        buttonPanel.add(c, constraints);
    }
}
