/*
 * Runs the three Swing settings dialogs through the same Apply, OK and Cancel steps with four
 * counting panels, two added directly and two inside a SettingsDialogPanelGroup. show builds the
 * panels, queues the dialog on the event thread and waits for it to appear; the tests then mark
 * panels changed by calling actionPerformed, press the dialog's buttons with doClick on the event
 * thread, and read the save and cancel counts. The panels are rebuilt on each call to show, so the
 * fields hold the counts of the last dialog shown.
 */
package ice.ri.common.dialog.swing;

import static org.junit.Assert.*;

import ice.ri.common.dialog.SettingsDialogPanelGroup;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class SettingsDialogTest {

    /** A settings panel that counts what the dialog asks of it. */
    static class CountingPanel extends AbstractJSettingsDialogPanel {
        /**
         * How many times the dialog called save and cancel on this panel.
         */
        int saves, cancels;

        CountingPanel(String name, AbstractJSettingsDialog dialog) {
            super(name, dialog);
        }

        /**
         * Counts the call and reports success.
         */
        public boolean save() {
            saves++;
            return true;
        }

        public boolean cancel() {
            cancels++;
            return true;
        }

        /**
         * Any action marks the panel changed, which is how the tests stand for an edit.
         */
        public void actionPerformed(ActionEvent e) {
            setHasChanged(true);
        }
    }

    /**
     * Owner of every dialog; disposed after each test.
     */
    private final JFrame frame = new JFrame("owner");
    private CountingPanel a, b, c, d;

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * a and b are added as top-level panels, c and d through the group, before the dialog is
     * shown.
     */
    private AbstractJSettingsDialog show(AbstractJSettingsDialog dialog) throws Exception {
        a = new CountingPanel("First", dialog);
        b = new CountingPanel("Second", dialog);
        SettingsDialogPanelGroup group = new SettingsDialogPanelGroup("Group");
        c = new CountingPanel("Third", dialog);
        d = new CountingPanel("Fourth", dialog);
        group.add(c);
        group.add(d);
        dialog.add(a);
        dialog.add(b);
        dialog.add(group);
        // showDialog is queued on the event thread, and the loop waits up to five seconds for the
        // dialog to show.
        SwingUtilities.invokeLater(dialog::showDialog);
        for (int i = 0; i < 100 && !dialog.isShowing(); i++)
            Thread.sleep(50);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** A change enables Apply; Apply saves the changed panel and disables itself; OK saves the
     * changed panels only and closes. */
    private void applyThenOk(AbstractJSettingsDialog dialog) throws Exception {
        show(dialog);
        // Apply starts disabled, is enabled by b's change, and after Apply only b has saved.
        assertFalse(dialog.applyButton.isEnabled());
        onEventThread(() -> b.actionPerformed(null));
        assertTrue(dialog.applyButton.isEnabled());
        onEventThread(dialog.applyButton::doClick);
        assertEquals(1, b.saves);
        assertEquals(0, a.saves + c.saves + d.saves);
        assertFalse(dialog.applyButton.isEnabled());
        // c changes next; OK must save just c, not the unchanged a and d nor b again, and close
        // the dialog.
        onEventThread(() -> c.actionPerformed(null));
        onEventThread(dialog.okButton::doClick);
        assertEquals(1, c.saves);
        assertEquals(0, a.saves + d.saves);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void defaultDialogAppliesAndSaves() throws Exception {
        applyThenOk(new JDefaultSettingsDialog(frame, "Default", 400, 300));
    }

    @Test
    public void tabbedDialogAppliesAndSaves() throws Exception {
        applyThenOk(new JTabbedSettingsDialog(frame, "Tabbed", 400, 300));
    }

    @Test
    public void treeDialogAppliesAndSaves() throws Exception {
        applyThenOk(new JTreeSettingsDialog(frame, "Tree", 400, 300));
    }

    @Test
    public void okSavesAChangedPanelAfterAnotherResetItsFlag() throws Exception {
        AbstractJSettingsDialog dialog = show(new JTabbedSettingsDialog(frame, "Tabbed", 400, 300));
        // b clears its own flag after a changed, and OK must still save a.
        onEventThread(() -> { a.actionPerformed(null); b.setHasChanged(false); });
        onEventThread(dialog.okButton::doClick);
        assertEquals(1, a.saves);
    }

    @Test
    public void cancelCancelsEveryPanelOnlyWhenSomethingChanged() throws Exception {
        AbstractJSettingsDialog dialog = show(new JTabbedSettingsDialog(frame, "Tabbed", 400, 300));
        // With nothing changed, Cancel calls no panel's cancel.
        onEventThread(dialog.cancelButton::doClick);
        assertEquals(0, a.cancels + b.cancels + c.cancels + d.cancels);

        dialog = show(new JTreeSettingsDialog(frame, "Tree", 400, 300));
        // After one change Cancel calls cancel on all four panels, saves none and closes.
        onEventThread(() -> d.actionPerformed(null));
        onEventThread(dialog.cancelButton::doClick);
        assertEquals(4, a.cancels + b.cancels + c.cancels + d.cancels);
        assertEquals(0, d.saves);
        assertFalse(dialog.isShowing());
    }
}
