/*
 * Draws another component's painting inside its own bounds without holding it as a child; gaining
 * focus repaints both, and the package-visible sx, sy fields offset each paint.
 */
package ice.ri.common.dialog.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

class TheImpl extends JComponent implements FocusListener{

	TheImpl(Component target){
		this.target=target;
		this.addFocusListener(this);
	}

	public void focusGained(FocusEvent e){
			target.repaint();
			repaint();
	}
	public void focusLost(FocusEvent e){
	}

	public boolean isFocusTraversable(){return true;}
	public void paintComponent(Graphics g) {
	
	}
	// Paints the target centered in this component, shifted by (sx, sy).
	public void paint(Graphics g){
		Graphics2D g2=(Graphics2D)g;
		int comWidth,comHeight, dw,dh;
		dw=dh=0;

		comWidth=target.getWidth();
		comHeight=target.getHeight();

		Dimension size=this.getSize();
		// Only a smaller target is centered: width 100 inside width 300 gives dw 100, while a
		// wider target keeps dw 0.
		if(comWidth<size.width) dw=(size.width-comWidth)/2;
		if(comHeight<size.height) dh=(size.height-comHeight)/2;

		g2.translate(sx+dw,sy+dh);
		target.paint(g2);
		// Undoes the shift so the shared Graphics origin is restored.
		g2.translate(-sx-dw,-sy-dh);
	}
	private Component target;
	int sx,sy;
}
