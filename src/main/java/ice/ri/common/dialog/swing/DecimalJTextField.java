package ice.ri.common.dialog.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * <p/>
 * This is a sample implementation of a decimal text field.
 */
public class DecimalJTextField extends JTextField {

    /**
     * Constructor.
     *
     * @param aValue   default value for the field
     * @param aCap     maximum length of the text
     * @param aColumns number of columns
     */
    public DecimalJTextField(double aValue, final int aCap, int aColumns) {
        super(aColumns);

        // verifies that the content is only digits
        setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent jcomponent) {
                boolean valid;
                JTextComponent jf = (JTextField) jcomponent;
                // Empty text is replaced by "0" and accepted. Text of aCap characters or more is
                // cut to aCap and must parse then; for aCap 5, "123456" becomes "12345".
                if (!(jf.getText().length() == 0) && jf.getText().length() < aCap) {
                    try {
                        Double.parseDouble(jf.getText());
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else {
                    if (jf.getText().length() > 0)
                        jf.setText(jf.getText().substring(0, aCap));
                    else
                        jf.setText("0");
                    try {
                        Double.parseDouble(jf.getText());
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                return valid;
            }

            public boolean shouldYieldFocus(JComponent jcomponent) {
                // When the verifier rejects the text, focus stays in the field and a beep signals
                // it.
                boolean b = super.shouldYieldFocus(jcomponent);
                if (!b) {
                    DecimalJTextField.this.getToolkit().beep();
                }
                return b;
            }
        });

        // ensures that only digits or '.' can be entered
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent keyevent) {
                char c = keyevent.getKeyChar();
                // Only digits, backspace, delete (127) and '.' can be typed, so a minus sign or
                // exponent cannot be entered by keyboard.
                if (!Character.isDigit(c) && c != '\b' && c != KeyEvent.VK_DELETE && c != '.') {
                    DecimalJTextField.this.getToolkit().beep();
                    keyevent.consume();
                }
            }
        });

        // sets the text of the field
        setText(aValue + "");
    }

    /**
     * Returns the value of the double.
     *
     * @return <code>double</code> this fields value
     */
    public double getValue() {
        // This throws NumberFormatException if the text cannot be parsed, for example "1.2.3"
        // before the verifier has run.
        return Double.parseDouble(getText());
    }

    /**
     * Sets the value of this field.
     *
     * @param aValue double value to set this field to
     */
    public void setValue(double aValue) {
        setText(aValue + "");
    }
}
