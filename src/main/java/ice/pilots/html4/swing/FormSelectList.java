/*
 * Shows a DOM select element as a scrollable list whose rows come from an OptionListModel. The
 * element's multiple flag picks single or multiple selection mode. reloadOptions and syncSelection
 * copy options, disabled state and selection into the list, while valueChanged pushes the user's
 * choices back through setSelectedIndexByUser. The updating flag is held true during that copying
 * so the resulting selection events are not sent back to the element. Font, background and
 * foreground set on the scroll pane are passed to the inner list. The font comes from the box's
 * CSS attributes, tested against all option texts.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FormSelectList extends JScrollPane implements DSelectElement.SelectPainter, ListSelectionListener, Movable {

  private DocView docView;
  private DSelectElement selectElement;
  private ObjectBox box;
  private boolean updating;
  private JList list;
  private Border defaultBorder = getBorder();

  /**
   * The size argument sets the visible row count, which also spaces the hand-drawn rows. The
   * selection listener is added last, so the selection made while loading options raises no
   * callback here.
   */
  FormSelectList(DocView docView, DElement selectElement, int size) {
    this.docView = docView;
    this.selectElement = (DSelectElement)selectElement;
    list = new MyList(docView);

    list.setVisibleRowCount(size);
    int mode = ListSelectionModel.SINGLE_SELECTION;
    if (this.selectElement.getMultiple()) {
      mode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }
    list.setSelectionMode(mode);
    reloadOptions();
    setViewportView(list);
    list.addListSelectionListener(this);
  }

    
   /**
    * When the component is not showing, it draws the first getVisibleRowCount() options by hand,
    * or all of them when there are fewer.
    * Height 60 with 3 rows gives 20 px per row. With a descent of 4, the baselines fall at 14, 34
    * and 54.
    */
   public void paintComponent(Graphics g){
    // The one-pixel translation, plus a clip and fill two pixels smaller, leaves a margin inside
    // the bounds, and the light gray rectangle outlines it.
    if (!isShowing()){
      g.translate(1,1);
      g.setColor(Color.white);
      g.setClip(0,0,getSize().width-2,getSize().height-2);
      g.fillRect(0,0,getSize().width-2,getSize().height-2);

      g.setColor(Color.lightGray);
      g.drawRect(0,0,getSize().width-2,getSize().height-2);
      g.setColor(Color.black);
      FontMetrics fontMetr=getFontMetrics(getFont());
      int height=getSize().height/list.getVisibleRowCount();
      int yBase=height-fontMetr.getDescent()-2;
      for(int i=0;i<list.getVisibleRowCount() && i<list.getModel().getSize();i++){
        g.drawString((String)list.getModel().getElementAt(i),2,yBase);
        yBase+=height;
      }
    }
    else
    super.paintComponent(g);
  }


  /**
   * Sets the list's fixed cell height to the font's line height when the element has no first
   * option or its text is empty. selectElement is still null while the JScrollPane constructor
   * runs, so a setFont from there returns early here.
   */
  private void updateFixedCellHeight() {
    
    // The fixed cell height is only set when the first option has no text.
    if (selectElement == null) return;
    DOptionElement opt = selectElement.getDOption(0);
    if (opt != null && opt.getText().length() > 0) return;
    
    Font f = list.getFont();
    FontMetrics metrics = list.getFontMetrics(f);      
    list.setFixedCellHeight(metrics.getHeight());
  }  
  
  /**
   * Installs a new model, rereads the disabled state, then copies the selection. JList.setModel
   * also clears any earlier list selection.
   */
  private void reloadOptions() {
    updating = true;
    list.setModel(new OptionListModel(selectElement));      
    updateEnabledState();
    updating = false;
    syncSelection();
  }
  
  /**
   * In multiple mode each selected option's position is added as a one-row interval, so options 0
   * and 2 selected give rows 0 and 2. Single mode uses getSelectedIndex, where -1 selects nothing.
   * The list then scrolls to its lowest selected index.
   */
  private void syncSelection() {
    updating = true;
    list.clearSelection();
    if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
      DOptionElement dopt = selectElement.firstDOption();
      for (int n = 0; dopt != null; n++) {
        if (dopt.getSelected()) {
          list.addSelectionInterval(n, n);
        }
        dopt = selectElement.nextDOption(dopt);
      }
    }
    else {
      int index = selectElement.getSelectedIndex();
      if (index >= 0) {
        list.addSelectionInterval(index,index);
      }
    }
    list.ensureIndexIsVisible(list.getSelectedIndex());
    updating = false;
  }

  private void updateEnabledState() {
    list.setEnabled(!selectElement.getDisabled());
    updateFixedCellHeight();
  }

  /**
   * For user changes, each option whose selected state disagrees with its row triggers
   * setSelectedIndexByUser with that index, in document order. Each comparison reads the element
   * after the earlier calls. The font is retested after every selection event, including those
   * raised while updating.
   */
  public void valueChanged(ListSelectionEvent e) {

    if (!updating) {

      DOptionElement dopt = selectElement.firstDOption();
      for (int n = 0; dopt != null; n++) {
        if (dopt.getSelected() != list.isSelectedIndex(n)) {
          selectElement.setSelectedIndexByUser(n); 
        }
        dopt = selectElement.nextDOption(dopt);
      }


    } // if (!updating)
    updateFont();
  } 

  public void onElementAttrChange(DElement element, DAttr attr) {
    updateEnabledState();
  }

  public void onOptionStructChange() {
    reloadOptions();
  }

  public void onOptionSelectionChange() {
    syncSelection();
  }

  public void onOptionAttrChange(DOptionElement dopt, DAttr attr) {
  }

  /**
   * list is null while the JScrollPane constructor runs, hence the check. A new font also
   * recomputes the fixed cell height.
   */
  public void setFont(Font font) {
    super.setFont(font);
    if (list != null) {
      list.setFont(font);
    }
    updateFixedCellHeight();
  }

  public void setFontHints(CSSAttribs cssA) {
      updateFont();
  }
  
  /**
   * Joins each row's toString text and applies the tested font only when it differs. Nothing
   * happens before a box is set.
   */
  private void updateFont(){
    if ( list == null) return;
    if ( box != null ) {
      StringBuffer sb = new StringBuffer();
      ListModel model = list.getModel();
      for ( int i=0; i<model.getSize(); i++ ) {
        sb.append( model.getElementAt(i).toString() );
      }

      Font f = box.getCSSAttribs().getTestedFont(sb.toString());
      if ( !f.equals( getFont() )) {
        setFont( f );
      }
    }    
  }

  /**
   * Passes the color on so the list's rows match the pane; list is null during the superclass
   * constructor.
   */
  public void setBackground(Color canvasFill) {
    super.setBackground(canvasFill);
    if (list != null) {
      list.setBackground(canvasFill);
    }
  }

  public void setForeground(Color fontColor) {
    super.setForeground(fontColor);
    if (list != null) {
      list.setForeground(fontColor);
    }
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
   * A non-null box reloads all options, while a null box only clears the field.
   */
  public void setBox(ObjectBox box) {
    this.box = box;
    docView.checkAwtTree(box, this);
    if (box != null) {
      reloadOptions();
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
   * With traversal keys disabled and focus managed here, Tab-style keys reach the component as key
   * events.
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
   * Restores the scroll pane border captured at construction.
   */
  public void setBorderVisible(boolean visible) {
    if ( !visible ) {
      setBorder( null );
    }
    else {
      setBorder( defaultBorder );
    }
  }
}
