/*
 * Scrolls a large component inside a panel using two AWT scrollbars. init wraps the target in a
 * TheImpl view and sets the view's sx and sy from the negated scrollbar values. Scrollbar
 * adjustments, arrow keys and an optional reflectively installed mouse-wheel listener all lead to
 * updateView. doLayout calls updateScrollbars, so each layout sizes the bars' visible amount to
 * the view and their maximum to the target.
 */
package ice.ri.common.dialog.swing;

import ice.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A Scroll Container, which allows setting a view and does
 * the scrolling for you. 
 */
public class JScrollContainer 
    extends JPanel
    implements AdjustmentListener, MouseListener, KeyListener {

    private JComponent target; // the view
    private Scrollbar vertBar;
    private Scrollbar horzBar;
    private TheImpl view;

    public void init(JComponent p) {
	// init must run before the first layout, because doLayout and updateScrollbars use view and
	// target.
	target = p;
	
	// The view reports to this panel, so a click gives it focus in mousePressed and arrow keys
	// then scroll.
	view = new TheImpl(target);
	view.addMouseListener(this);
	view.addKeyListener(this);

	setLayout(new BorderLayout());
	
	horzBar = new Scrollbar(Scrollbar.HORIZONTAL);
	vertBar = new Scrollbar(Scrollbar.VERTICAL);
	horzBar.addAdjustmentListener(this);
	vertBar.addAdjustmentListener(this);
	// Must come after both scrollbars exist, since the wheel listener is built from them.
	installMouseWheel();
	add(view, BorderLayout.CENTER);
	add(horzBar, BorderLayout.SOUTH);
	add(vertBar, BorderLayout.EAST);
    }

    private void installMouseWheel() {
	// The outer catch handles a JDK without MouseWheelEvent. The inner catch handles any failure
	// while loading or wiring the listener; both only log.
	try {
	    // probe for mouse wheel support in the running JDK
	    Class.forName("java.awt.event.MouseWheelEvent");

	    try {
		Class klass = Class.forName("ice.util.awt.jdk14.AWTMouseWheelListener");
		// The first public constructor is used, passed the vertical bar and then the horizontal
		// bar.
		Constructor cons = klass.getConstructors()[0];
		Object[] params = {vertBar, horzBar};
		EventListener listener = (EventListener)cons.newInstance(params);

		addWheelListener(listener, view);
		addWheelListener(listener, vertBar);
		addWheelListener(listener, horzBar);
		
		if (Debug.trace) {
		    Debug.trace("MouseWheel support found and configured.");
		}

	    }
	    catch (Throwable t) {
		if (Debug.trace) {
		    Debug.trace("MouseWheel support found, but error occurred during configuration.");
		}
		if (Debug.ex) {
		    Debug.ex(t);
		}
	    }
	}
	catch (ClassNotFoundException cnfe) {
	    if (Debug.trace) {
		Debug.trace("MouseWheel support not found.");
	    }
	}

    }

    private void addWheelListener(Object listener, Object component) throws Throwable {
	// The method is found by reflection, so nothing here names the wheel listener type. A missing
	// method or a failed call propagates to installMouseWheel's inner catch.
	component.getClass().getMethod("addMouseWheelListener", new Class[] {Class.forName("java.awt.event.MouseWheelListener")}).invoke(component, new Object[] {listener});
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
 	updateView();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
	view.requestFocus();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void keyPressed(KeyEvent e) {
	int dx = 0;
	int dy = 0;
	// Only the arrow keys scroll, each by one unit increment (20 once updateScrollbars has run).
	// Scrollbar.setValue clamps, so Left at value 0 stays at 0.
	switch (e.getKeyCode()) {
	case KeyEvent.VK_LEFT:
	    dx = -horzBar.getUnitIncrement();
	    break;
	case KeyEvent.VK_RIGHT:
	    dx = horzBar.getUnitIncrement();
	    break;
	case KeyEvent.VK_UP:
	    dy = -vertBar.getUnitIncrement();
	    break;
	case KeyEvent.VK_DOWN:
	    dy = vertBar.getUnitIncrement();
	    break;  
	}
	
	if (dx != 0) {
	    horzBar.setValue(horzBar.getValue() + dx);
	}
	if (dy != 0) {
	    vertBar.setValue(vertBar.getValue() + dy);
	}
	// The view is refreshed only when a key actually moved a bar.
	if ((dx != 0) || (dy !=0 )) {
	    updateView();
	}
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void doLayout() {
	super.doLayout();
	updateScrollbars();
    }

    public void updateScrollbars() {
	// make sure bar size is at least up to date with view size
	// maintains bar largeValue as being balanced with view size
	Dimension window = view.getSize();
	// The arguments are value, visible amount, minimum and maximum. For a view 300 wide and a
	// target 1000 wide, the value can range over 0..700, and a block step is 300.
	horzBar.setValues(horzBar.getValue(), 
			  window.width, 
			  0, 
			  target.getWidth());
	vertBar.setValues(vertBar.getValue(), 
			  window.height, 
			  0, 
			  target.getHeight());
	horzBar.setUnitIncrement(20);
	vertBar.setUnitIncrement(20);
	horzBar.setBlockIncrement(window.width);
	vertBar.setBlockIncrement(window.height);
    } 

    private void updateView() {
	// Values are negated before they are stored: a horizontal value of 120 sets sx to -120. The
	// view and the panel are then repainted.
	view.sx = -horzBar.getValue();
	view.sy = -vertBar.getValue();
	view.repaint();
	repaint();
    }

}
