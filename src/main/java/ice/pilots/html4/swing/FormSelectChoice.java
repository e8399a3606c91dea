/*
 * Shows a DOM select element as a Swing combo box and keeps the two in step. A new ChoiceModel is
 * built from the element at construction, on setBox with a box, and on each option structure
 * change. That model is also the combo's action and focus listener. The element's selected index
 * and disabled state are copied into the combo, with the model's ignoreItemChange flag held true
 * across these programmatic changes. Input events go to docView.onComponentEvent first and reach
 * normal combo handling only when it returns true. When not showing, the closed box is drawn by
 * hand in paintChildren.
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

class FormSelectChoice extends JComboBox implements DSelectElement.SelectPainter, Movable, EventListener{

  private DocView docView;
  private DSelectElement selectElement;
  private ObjectBox box;
  private ChoiceModel choiceModel;
  private Border defaultBorder = getBorder();
  private Font currentFont;
  
  FormSelectChoice(DocView docView, DElement selectElement){
    this.docView=docView;
    this.selectElement=(DSelectElement)selectElement;
    initialize();
    // validateTree needs the tree lock: a validation holds it, a first layout for printing does not.
    synchronized (getTreeLock()) {
      validateTree();
    }
  }
  
  public void paintComponent(Graphics g){
    if (isShowing())
      super.paintComponent(g);
  }

  public void paintChildren( Graphics g ){
    if (isShowing())
      super.paintChildren( g );
    else {
        // With no selection the label is empty. Example: height 30 and descent 4 put the baseline
        // at 19, and a 40 px label puts the arrow from x 50 to 60 on y 10, with its tip at (55,
        // 15).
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
   * Gets a font from the box's CSS attributes, tested against the joined text of every option, and
   * sets it only when it differs from the current font. Nothing happens before a box is set, and
   * any Throwable raised here is discarded, leaving the font unchanged.
   */
  void updateFont(){
  try{
    if (box != null ) {
      
      int size = choiceModel.getSize();
      StringBuffer sb = new StringBuffer();
      
      for ( int i=0; i<size; i++ ) {        
        sb.append((String)choiceModel.getElementAt(i));
      }
      currentFont = box.getCSSAttribs().getTestedFont(sb.toString());
      if ( !currentFont.equals( getFont() )) {
        setFont(currentFont);
      }        
    }
  }catch(Throwable e){}
  }
  
  /**
   * Rebuilds the model from the element's current options, then copies the disabled state.
   * syncSelection runs last so the element's index is applied to the new model's items.
   */
  private void initialize() {
    // The model being replaced stops listening.
    removeActionListener(choiceModel);
    removeFocusListener(choiceModel);
    choiceModel = new ChoiceModel(selectElement);
    // Item changes are ignored while the model is being set up.
    choiceModel.ignoreItemChange = true;
    this.addActionListener(choiceModel);
    this.addFocusListener(choiceModel);
    setModel(choiceModel);      
    updateEnabled();
    choiceModel.ignoreItemChange = false;
    syncSelection();
  }


  /**
   * Only an index from 0 to getItemCount()-1 is applied. For example, -1, or 3 with three items,
   * leaves the combo's selection as it was.
   */
  private void syncSelection() {
    choiceModel.ignoreItemChange = true;
    int idx = selectElement.getSelectedIndex();
    if(idx >= 0 && idx < getItemCount()){
      setSelectedIndex(idx);
      repaint();
    }
    choiceModel.ignoreItemChange = false;
  }
  
  private void updateEnabled() {
    setEnabled(!selectElement.getDisabled());
  }

  public void onElementAttrChange(DElement element, DAttr attr) {
    updateEnabled();
    updateFont();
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
   * A null box only clears the field, while a non-null box rebuilds the model from the element.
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
   * instead of moving focus.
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
  
  public void draw(Graphics g) {
  }

  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    setVisible(visible);
  }

  /**
   * Up and Down name this component as the target passed to docView, and Enter first calls
   * choiceModel.sync(). super.processEvent runs only when docView.onComponentEvent returns true.
   */
  protected void processEvent(AWTEvent e) {
        
    FormSelectChoice target=null;
    if(e instanceof KeyEvent){
      int code=((KeyEvent)e).getKeyCode();
      if(code==KeyEvent.VK_UP || code==KeyEvent.VK_DOWN)target=this;
      if(code==KeyEvent.VK_ENTER)choiceModel.sync();
    }
    if (docView.onComponentEvent(this, e, target)) {
      
      super.processEvent(e);
    }
  }

    
  /**
   * DOM events with type id 22 are dropped. Others pass their system event straight to
   * JComboBox.processEvent, which skips the override above so docView is not asked again. They are
   * then marked with setDefaultDone.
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
     * Restores the border the combo had when this object was constructed.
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
