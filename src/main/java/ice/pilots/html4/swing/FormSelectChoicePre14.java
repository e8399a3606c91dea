/*
 * Shows a DOM select element as a Swing combo box backed by an OptionListModel. The combo is kept
 * in step with the element's options, selected index and disabled state. The model is rebuilt at
 * construction, on setBox with a box, and on each option structure change, with its
 * ignoreItemChange flag held true while the combo applies those changes. Input events are offered
 * to docView.onComponentEvent and reach normal combo handling only when it returns true. When not
 * showing, paintComponent draws the closed box by hand.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.border.Border;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectChoicePre14 extends JComboBox implements DSelectElement.SelectPainter, Movable, EventListener{

  private DocView docView;
  private DSelectElement selectElement;
  private ObjectBox box;
  private OptionListModel model;
  private Border defaultBorder = getBorder();
  private Font currentFont;
  
  FormSelectChoicePre14(DocView docView, DElement selectElement){
    this.docView=docView;
    this.selectElement=(DSelectElement)selectElement;
    initialize();
    // validateTree needs the tree lock: a validation holds it, a first layout for printing does not.
    synchronized (getTreeLock()) {
      validateTree();
    }
  }
  
  /**
   * The hand-drawn box shows the selected item's text. For example, height 30 puts the arrow's top
   * edge at y 10 and the text baseline at 15 plus the font descent.
   */
  public void paintComponent(Graphics g){
    if (isShowing())
    	super.paintComponent(g);
    else{
        String item=getSelectedItem()==null ? "" : (String)this.getSelectedItem();
        FontMetrics fontMetr=getFontMetrics(getFont());
        int yBase=fontMetr.getDescent();
        g.setColor(Color.lightGray);
        g.fill3DRect(0,0,getBounds().width,getBounds().height,true);
        g.setColor(Color.black);
        g.drawString(item,5,getBounds().height/2+yBase);
        g.setColor(Color.darkGray);
        int arrowTop= getBounds().height/3;
        int arrowLeft = fontMetr.stringWidth(item)+10;
        g.fillPolygon(new int[] {arrowLeft,arrowLeft+10,arrowLeft+5},
                    new int[] {arrowTop,arrowTop,arrowTop+5},3);
            
        
        }
    }	
  
  /**
   * Tests the font against the selected item's text only, using an empty string when nothing is
   * selected. The font is set only when it differs from the current one, and nothing happens
   * before a box is set.
   */
  void updateFont(){
    if (box != null) {
      String item=getSelectedItem()==null ? "" : (String)this.getSelectedItem();
      currentFont = box.getCSSAttribs().getTestedFont(item);
      if ( !currentFont.equals( getFont() )) {
        setFont(currentFont);
      }        
    }
  }
  

  /**
   * Replaces the model with a new one built from the element, then reapplies the disabled state
   * and selection to it.
   */
  private void initialize() {
    model = new OptionListModel(selectElement);
    model.ignoreItemChange = true;
    setModel(model);      
    updateEnabled();
    model.ignoreItemChange = false;
    syncSelection();
  }


  /**
   * Only an index from 0 to getItemCount()-1 is applied, so -1 leaves the combo's selection
   * unchanged.
   */
  private void syncSelection() {
    model.ignoreItemChange = true;
    int idx = selectElement.getSelectedIndex();
    if(idx >= 0 && idx < getItemCount()){
      setSelectedIndex(idx);
      repaint();
    }
    model.ignoreItemChange = false;
  }
  
  private void updateEnabled() {
    setEnabled(!selectElement.getDisabled());
  }

  /**
   * Only the disabled state is reread here; the font is not retested.
   */
  public void onElementAttrChange(DElement element, DAttr attr) {
    updateEnabled();
  }

  public void onOptionStructChange() {
    initialize();
  }

  public void onOptionSelectionChange() {
    syncSelection();
  }

  public void onOptionAttrChange(DOptionElement dopt, DAttr attr) {
  }
  
  ///////////////////////////////////////////////////////////////////////////
  ///
  /// Box: implementation
  ///
  ///////////////////////////////////////////////////////////////////////////

  public void dispose() {
    Container parent = getParent();
    if (parent != null) {
      parent.remove(this);
    }
  }

  /**
   * A null box only clears the field, while a non-null box rebuilds the model.
   */
  public void setBox(ObjectBox box) {
    this.box = box;
    docView.checkAwtTree(box, this);
    if (box != null) {
      initialize();
    }
  }

  public ObjectBox getBox() { return box; }


  ///////////////////////////////////////////////////////////////////////////
  ///
  /// SelectPainter: implementation
  ///
  ///////////////////////////////////////////////////////////////////////////

  public int getPrefWidth() { return getPreferredSize().width; }
  public int getPrefHeight() { return getPreferredSize().height; }
  public void setPainterSize(int width, int height) { setSize(width, height); }

  /**
   * With traversal keys disabled and focus managed here, Tab-style keys arrive as key events
   * rather than moving focus.
   */
  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }
  public boolean isFocusable() {
    return true;
  }
  public boolean isFocusTraversable() {
    return false;
  }
  public boolean isManagingFocus() {
    
    return true;
      
  }
  /**
   * Once the native peer exists, the parent is named as the next focusable component.
   */
  public void addNotify(){
    super.addNotify();
    setNextFocusableComponent(this.getParent());
  }
  
  public void draw(Graphics g) {
  }

  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    setVisible(visible);
  }

  /**
   * Up and Down make this component the target passed to docView, and every other event passes a
   * null target.
   */
  protected void processEvent(AWTEvent e) {
        
    FormSelectChoicePre14 target=null;
    if(e instanceof KeyEvent){
      int code=((KeyEvent)e).getKeyCode();
      if(code==KeyEvent.VK_UP || code==KeyEvent.VK_DOWN)target=this;
    }
    if (docView.onComponentEvent(this, e, target)) {
      
      super.processEvent(e);
    }
  }

    
  /**
   * DOM events with type id 22 are dropped. Others forward their system event straight to
   * JComboBox.processEvent, bypassing the docView check above, and are then marked with
   * setDefaultDone.
   */
  public void handleEvent(Event evt){
        if ( ((DOMEvent)evt).getTypeId()==22 )
            return;

        DOMEvent devt=(DOMUIEvent)evt;

        // Forward the underlying AWT event to the combo box.
        super.processEvent( (AWTEvent)devt.getSystemEvent() );
        
        devt.setDefaultDone();
    }
  

    /**
     * Restores the border taken at construction.
     */
    public void setBorderVisible(boolean visible) {
        if ( !visible ) {
            setBorder( null );
        }
        else {
            setBorder( defaultBorder );
        }
    }

  public void setFontHints(CSSAttribs cssA) {
        updateFont();
  }
  
}
