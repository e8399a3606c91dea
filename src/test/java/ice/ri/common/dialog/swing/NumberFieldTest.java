/*
 * Tests the whole-number and decimal text fields through real typing and through their input
 * verifiers. type gives a field a window of its own, focuses it with a Robot click, presses the
 * keys and returns the text the field kept, which shows which keys each field drops. The verifier
 * tests call verify directly and read back the text it may rewrite.
 */
package ice.ri.common.dialog.swing;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NumberFieldTest {

    /** Types the keys into the field as a user does, in a window of its own. */
    private static String type(JTextField field, int... keys) throws Exception {
        // Each call makes and disposes its own frame, so a field is shown in one window at a time.
        JFrame frame = new JFrame("field");
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Cleared first so only the typed keys appear in the result.
                field.setText("");
                frame.getContentPane().add(field);
                frame.pack();
                frame.setVisible(true);
                field.requestFocus();
            });
            Robot robot = new Robot();
            robot.setAutoDelay(20);
            robot.waitForIdle();
            Point at = field.getLocationOnScreen();
            // Clicks 5 px inside the field's corner, then waits up to five seconds for the focus
            // to arrive before typing.
            robot.mouseMove(at.x + 5, at.y + 5);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 0; i < 100 && !field.isFocusOwner(); i++)
                Thread.sleep(50);
            for (int key : keys) {
                robot.keyPress(key);
                robot.keyRelease(key);
            }
            // Lets the last key events be handled before the text is read.
            robot.waitForIdle();
            return field.getText();
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void wholeNumberFieldTakesOnlyDigits() throws Exception {
        // The first constructor value is the starting value; typing keeps 1 and 2 and drops the
        // letter, period and minus.
        WholeNumberJTextField field = new WholeNumberJTextField(5, 4, 6);
        assertEquals(5, field.getValue());
        assertEquals("12", type(field, KeyEvent.VK_1, KeyEvent.VK_A, KeyEvent.VK_PERIOD, KeyEvent.VK_MINUS, KeyEvent.VK_2));
    }

    @Test
    public void decimalFieldTakesDigitsAndPoint() throws Exception {
        DecimalJTextField field = new DecimalJTextField(1.5, 6, 6);
        assertEquals(1.5, field.getValue(), 0);
        // x and e are dropped, while the period between the digits is kept.
        assertEquals("2.5", type(field, KeyEvent.VK_2, KeyEvent.VK_X, KeyEvent.VK_PERIOD, KeyEvent.VK_5, KeyEvent.VK_E));
    }

    @Test
    public void verifiersRefuseTextThatIsNoNumberAndFillEmptyText() {
        JTextField whole = new WholeNumberJTextField(0, 4, 6);
        InputVerifier verifier = whole.getInputVerifier();
        whole.setText("1x");
        assertFalse(verifier.verify(whole));
        // Empty text passes and is filled with 0; six digits pass and are cut to four.
        whole.setText("");
        assertTrue(verifier.verify(whole));
        assertEquals("0", whole.getText());
        whole.setText("123456");
        assertTrue(verifier.verify(whole));
        assertEquals("1234", whole.getText());

        JTextField decimal = new DecimalJTextField(0, 6, 6);
        // A second point fails, a single point between digits passes.
        decimal.setText("1.2.3");
        assertFalse(decimal.getInputVerifier().verify(decimal));
        decimal.setText("1.25");
        assertTrue(decimal.getInputVerifier().verify(decimal));
    }

    @Test
    public void verifiersRefuseTextAtTheCapThatIsNoNumber() {
        JTextField whole = new WholeNumberJTextField(0, 4, 6);
        // Text that would be cut down is still refused when it holds no number.
        whole.setText("abcdef");
        assertFalse(whole.getInputVerifier().verify(whole));
        JTextField decimal = new DecimalJTextField(0, 6, 6);
        decimal.setText("1.2.3.4");
        assertFalse(decimal.getInputVerifier().verify(decimal));
    }
}
