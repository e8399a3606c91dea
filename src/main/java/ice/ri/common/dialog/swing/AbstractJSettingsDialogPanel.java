package ice.ri.common.dialog.swing;

import ice.ri.common.dialog.SettingsDialogInterface;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 *
 * <p/>
 * <b>
 * The <code>AbstractJSettingsDialogPanel</code> class is an implementation of the
 * <code>SettingsDialogInterface</code> interface.
 *
 * @see ice.ri.common.dialog.SettingsDialogInterface
 */
public abstract class AbstractJSettingsDialogPanel extends JPanel
        implements SettingsDialogInterface, ActionListener {

    /**
     * <code>boolean</code> flag to indicate the state of change
     */
    private boolean changed;

    /**
     * <code>AbstractJSettingsDialog</code> the settings dialog it belongs in
     */
    protected AbstractJSettingsDialog settingsDialog;

    /**
     * Constructor.
     *
     * @param aName           <code>String</code> name of the panel
     * @param aSettingsDialog <code>AbstractJSettingsDialog</code> the <code>SettingsDialogInterface</code> the
     * panel belongs in
     */
    public AbstractJSettingsDialogPanel(String aName, AbstractJSettingsDialog aSettingsDialog) {
        // The panel is double-buffered, with a 4-pixel empty margin on every side.
        super(true);
        setName(aName);
        setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));
        settingsDialog = aSettingsDialog;
        changed = false;
    }

    /**
     * {@inheritDoc}
     */
    public void setHasChanged(boolean aChanged) {
        changed = aChanged;
        // Every change is pushed to the owning dialog, so settingsDialog must not be null. The
        // dialog keeps a single flag, so a panel that resets its own flag leaves it set for the
        // panels that changed.
        settingsDialog.setHasChanged(aChanged || settingsDialog.hasChanged());
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChanged() {
        return changed;
    }

    /**
     * {@inheritDoc}
     *
     * @return <code>String</code> name of the panel
     */
    public String toString() {
        // The panel's name doubles as its display text, for example in lists.
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    public abstract boolean save();

    /**
     * {@inheritDoc}
     */
    public abstract boolean cancel();

    /**
     * Handles the action events for the buttons.
     *
     * @param e <code>ActionEvent</code> event to handle
     */
    public abstract void actionPerformed(ActionEvent e);
}
