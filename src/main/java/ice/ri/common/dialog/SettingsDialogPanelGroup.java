package ice.ri.common.dialog;

import java.util.Vector;

/**
 * A named group of settings panels.
 */
public class SettingsDialogPanelGroup {

    private final String name;
    private final Vector panels = new Vector();

    public SettingsDialogPanelGroup(String aName) {
        name = aName;
    }

    /**
     * Adds a panel (an <code>AbstractJSettingsDialogPanel</code>) to the group.
     */
    public void add(Object aPanel) {
        panels.addElement(aPanel);
    }

    /**
     * @return <code>Vector</code> of the panels, in the order they were added
     */
    public Vector getPanels() {
        return panels;
    }

    /**
     * @return <code>String</code> the name, shown where the group is listed
     */
    public String toString() {
        return name;
    }
}
