package ice.ri.common.dialog;

/**
 * A settings dialog or one of its panels: it knows whether its settings changed, and saves or
 * cancels them.
 */
public interface SettingsDialogInterface {

    /**
     * Sets whether the settings changed.
     *
     * @param aChanged <code>boolean</code> true when they changed
     */
    void setHasChanged(boolean aChanged);

    /**
     * @return <code>boolean</code> true when the settings changed
     */
    boolean hasChanged();

    /**
     * Saves the settings.
     *
     * @return <code>boolean</code> true when they were saved
     */
    boolean save();

    /**
     * Discards the changes.
     *
     * @return <code>boolean</code> true when they were discarded
     */
    boolean cancel();
}
