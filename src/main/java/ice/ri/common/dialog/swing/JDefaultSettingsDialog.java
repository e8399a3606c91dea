package ice.ri.common.dialog.swing;

import ice.ri.common.dialog.SettingsDialogPanelGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * <p/>
 * <b>
 * The <code>JDefaultSettingsDialog</code> class is an implementation of the settings dialog.
 * </b><p>
 * <p/>
 * The settings dialog utilizes <code>GridBagLayout</code>.
 *
 */
public class JDefaultSettingsDialog extends AbstractJSettingsDialog {

    /**
     * <code>GridBagConstraints</code> for the layout
     */
    private GridBagConstraints constraints;

    /**
     * <code>JPanel</code> with the buttons
     */
    private JPanel buttonPanel;

    /**
     * <code>JPanel</code> with the side buttons, that forwards you to the settings panela
     */
    private JPanel sideButtons;

    /**
     * <code>JPanel</code> where the panels are placed
     */
    private JPanel centerPanel;

    /**
     * <code>JFrame</code>
     */
    private JFrame anchor;

    /**
     * Constructor.
     *
     * @param frame  <code>JFrame</code> the application
     * @param aTitle <code>String</code> the title of the dialog
     * @param aWidth <code>int</code> the width of the dialog
     * @param aHeight <code>int</code> the height of the dialog
     */
    public JDefaultSettingsDialog(JFrame frame, String aTitle, int aWidth, int aHeight) {
        super(frame, aTitle, aWidth, aHeight);
        anchor = frame;
        // The one-by-one grid lets the single center panel fill the whole area.
        centerPanel = new JPanel(new GridLayout(1, 1, 0, 0));
        sideButtons = new JPanel();
    }

    /**
     * Builds the gui for the dialog.
     */
    public void setGui() {
        centerPanel.setBorder(new EmptyBorder(new Insets(0, 4, 0, 4)));
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        setResizable(false);
        GridBagLayout gbl = new GridBagLayout();
        constraints = new GridBagConstraints();
        buttonPanel = new JPanel(gbl, true);
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.CENTER;
        // The components are added each time setGui runs, and displayType is read here, so button
        // display must be chosen before showing.
        placeComponent(okButton, 0, 1);
        placeComponent(cancelButton, 1, 1);
        // check the button display
        if (displayType == OK_CANCEL_APPLY)
            placeComponent(applyButton, 2, 1);
        Container p = new JPanel(new BorderLayout(0, 10));
        p.add(sideButtons, BorderLayout.EAST);
        p.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(p, BorderLayout.SOUTH);
    }

    /**
     * {@inheritDoc}
     */
    public void add(final SettingsDialogPanelGroup aGroup) {
        // Each of the group's panels goes through add, so the first panel overall becomes the
        // center panel. The group itself is not stored: save and cancel reach its panels once,
        // through the panels vector.
        for (Enumeration e = aGroup.getPanels().elements(); e.hasMoreElements();) {
            add((AbstractJSettingsDialogPanel) e.nextElement());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void add(final AbstractJSettingsDialogPanel aPanel) {
        super.add(aPanel);
        // Only the first panel added is embedded in the dialog. Each later panel gets a side
        // button that opens it in a separate dialog.
        if (panels.size() == 1) {
            centerPanel.add(aPanel);
        } else {
            AbstractButton button = new JButton(aPanel.getName());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The position is read when the button is clicked, next to where the dialog is.
                    final int xCord = getBounds().x + 15;
                    final int yCord = getBounds().y + 15;
                    JDefaultSettingsDialog d
                            = new JDefaultSettingsDialog(anchor, aPanel.getName(), 450, 450);
                    d.setButtonDisplay(OK_CANCEL);
                    d.add(aPanel);
                    d.setLocation(xCord, yCord);
                    d.setVisible(true);
                }
            });
            sideButtons.add(button);
        }
    }

    /**
     * Helper method for placing components in the grid.
     *
     * @param c <code>Component</code> to be placed in the grid
     * @param x <code>int</code> of the column
     * @param y <code>int</code> of the row
     */
    private void placeComponent(Component c, int x, int y) {
        constraints.gridx = x;
        constraints.gridy = y;
        buttonPanel.add(c, constraints);
    }
}
