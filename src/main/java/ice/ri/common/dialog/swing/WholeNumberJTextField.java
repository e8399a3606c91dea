/*
 * A text field for whole numbers: a key listener beeps on and drops typed characters other than
 * digits, backspace and delete, while an input verifier checks the text when focus leaves, beeping
 * and keeping focus if it fails. getValue parses the current text with Integer.parseInt, so text
 * that is not a valid int makes it throw.
 */
package ice.ri.common.dialog.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class WholeNumberJTextField extends JTextField {
	public WholeNumberJTextField(int value,int maxLength,int width){
		super(width);
		setInputVerifier(new InputVerifier(){
				public boolean verify(JComponent jc){
					boolean verifyResults=true;
					JTextField jTextField=(JTextField)jc;
					// Text of 1 to maxLength-1 characters must parse as an int. Longer text is cut
					// to maxLength characters and must parse then. Empty text becomes 0.
					if(jTextField.getText().length()!=0&&
						jTextField.getText().length()<maxLength){
						try{Integer.parseInt(jTextField.getText());
						}catch(NumberFormatException e){
								verifyResults=false;
							}
					}
					else {//empty, or length greater or equal maxLength
						if(jTextField.getText().length()>0){
							// Example: with maxLength 3, text 12345 becomes 123, which then
							// parses.
							jTextField.setText(jTextField.getText().substring(0,maxLength));
							try{Integer.parseInt(jTextField.getText());
							}catch(NumberFormatException e){
									verifyResults=false;
								}
						}
						else jTextField.setText("0");
					}
					return verifyResults;
				}
		public boolean shouldYieldFocus(JComponent c){
			// The inherited check calls verify, which may rewrite the text.
			boolean verify=super.shouldYieldFocus(c);
			if(!verify) getToolkit().beep();
			return verify;
		}
		});

		addKeyListener(new KeyAdapter(){
			public void keyTyped(KeyEvent ev){
				char key=ev.getKeyChar();
				if(!Character.isDigit(key)&&key!=KeyEvent.VK_BACK_SPACE&&key!=KeyEvent.VK_DELETE){
					getToolkit().beep();
					ev.consume();
				}
			}
		});
		setText(value+"");
	}
	public int getValue(){
		return Integer.parseInt(getText());
	}
	public void setValue(int value){
		setText(value+"");
	}
}
