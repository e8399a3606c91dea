/*
 * An AWT panel that shows a laid-out HTML document through a double buffer, keeps its scroll
 * offset, and turns mouse input into drag-scrolling and text selection. scroll() stores a pending
 * offset in nsx/nsy, hides embedded child components, repaints and asks the view to call
 * showChildren later. paint() then commits sx/sy, copying still-valid pixels when only one axis
 * moved. showChildren moves each child to its box position relative to sx/sy. doLayout() rebuilds
 * the document, sizes both scrollbars and then either revalidates the pane or finishes the layout
 * and shows children. Mouse events pass through the view's onComponentEvent before this panel
 * handles them.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class DocPanel extends Panel implements AWTEventListenerCallback {

  /**
   * Computed once from os.name and used only by add to choose the Mac text-component path.
   */
  private static final boolean isMacOs = Defs.sysProperty("os.name").startsWith("Mac OS");
  
  private DocView docView;
  int sx = 0;                 // Current scrolled x-position of page (invariant).
  int sy = 0;                 // Current scrolled y-position of page (invariant).
  int nsx = 0;                // New scrolled x-position of page (prior to scroll request).
  int nsy = 0;                // New scrolled y-position of page (prior to scroll request).
  private Image buffer = null;    // Repaint double-buffering image.
  boolean reflow_req = false;
  private boolean dragging = false;
  private boolean childrenHidden = false;
  private int scrollHeight;       // Scroll step when dragging a selection beyond the panel edge.
  private int scrollTimeout;      // Delay in click-n-hold continuous scrolling.
  private int lastY;              // Last Y position for dragging.
  private int dragStartX = -1;    // Position for scroll mode dragging.
  private int dragStartY = -1;
  private int selectX = -1;       // Initial select position for text dragging.
  private int selectY = -1;
  private int selectButton = 0;   // Mouse button used to select text.
  private int scrollButton = 1;   // Mouse button used to scroll.
  /**
   * From a system property; when true, showChildren first asks the pilot's focus manager for focus
   * and falls back to this panel if that request fails.
   */
  private boolean reclaimFocus = false;
  private long lastScrollTime = 0;  // Last time we were scrolled
  /**
   * paint clears this before painting and showChildren sets it; if it is still false after
   * painting, paint runs showChildren itself.
   */
  private boolean layoutPending;
  private Object awtListener;
  
  /**
   * When true, the next paint skips the copyArea shortcut and redraws the whole clip; paint resets
   * it at its end.
   */
  boolean preventOptimisedPaintOnce = false;

  DocPanel(DocView view) {
    docView = view;
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
        | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    // Null layout, because showChildren places each child itself through syncDom.
    setLayout(null);
    // Defaults are a 14 pixel step per auto-scroll and 100 ms between auto-scrolls.
    scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", 14);
    scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 100);
    reclaimFocus = Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");
    String s = Defs.sysProperty("ice.pilots.html4.selectButton");
    // With text selection disabled, the select button is parsed from "none" instead of the
    // property value.
    if (!view.enableTextSelection) {
      s = "none";
    }
    selectButton = ComponentFactory.parseButton(s, selectButton);
    scrollButton = ComponentFactory.parseButton(Defs.sysProperty("ice.pilots.html4.scrollButton"), scrollButton);
    if(JavaVersion.isV14orGreater()) {
        installListener();
    }
  }

  public boolean isFocusTraversable() {
    return true;
  }

  public Component add(Component c) {
    // Children start hidden; showChildren makes them visible once their document position is
    // known.
    c.setVisible(false);
    if (!isMacOs) {
      super.add(c);
    }
    else if(c instanceof FormInputText 
        || c instanceof FormTextArea) {
      // On Mac OS, text components are added with input methods disabled, then re-enabled.
      try {
        Method meth = c.getClass().getMethod("enableInputMethods",new Class[]{boolean.class});
        final Object[] trueCondition = new Object[]{Boolean.TRUE};
        // Input methods are switched off for the add call and switched back on straight after it.
        meth.invoke(c, new Object[]{Boolean.FALSE});
        super.add(c);
        meth.invoke(c, trueCondition);
      }
      catch( Exception e ) {
        Debug.ex(e);
      }
    }
    else super.add(c);
    return c;
  }


  public void removeNotify() {
    // The buffer matches the panel size at creation, so it is released with the peer and paint
    // creates a new one.
    if (buffer != null) {
      buffer.flush();
      buffer = null;
    }
    super.removeNotify();
  }

  private void hideChildren() {
    // The childrenHidden flag makes repeated calls during fast scrolling cheap until showChildren
    // clears it.
    synchronized (getTreeLock()) {
      if (childrenHidden)
        return;
      childrenHidden = true;
      // The count is read once, so the catch ends the loop quietly if the child list shrinks
      // meanwhile.
      int n = getComponentCount();
      try {
        for (int i = 0; i < n; i++) {
          Component c = getComponent(i);
          if (c.isVisible())
            c.setVisible(false);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      }
    }
  }

  void showChildren() {
    long curTime = System.currentTimeMillis();
    // Postpones the work while scrolls keep arriving within repaintTimeout ms; doLayout sets
    // lastScrollTime to 0 so its own call always passes.
    if (curTime - lastScrollTime < docView.repaintTimeout)
      return;
    synchronized (getTreeLock()) {
      if (!childrenHidden)
        return;
      childrenHidden = false;
      int n = getComponentCount();
      try {
        for (int i = 0; i < n; i++) {
          Component c = getComponent(i);
          if (!(c instanceof Movable))
            continue;
          Movable movable = (Movable) c;
          ObjectBox box = movable.getBox();
          if (box == null)
            continue;
          Point p = new Point(0, 0);
          // The box position is absolute in the document, so subtracting the scroll offset gives
          // panel coordinates: a box at (300, 1200) with sy 1000 lands at (300, 200).
          box.findAbsolutePosition(p);
          movable.syncDom(p.x - sx, p.y - sy, box.checkIfVisible());
        } // for
      } 
      catch (ArrayIndexOutOfBoundsException e) {
        return;
      }
    } // synch
    if (reclaimFocus)
      if (!docView.getPilot().getView().getFocusManager().requestFocus())
        requestFocus();
    // Tells paint that the children were synced, so it need not call this again.
    layoutPending = true;
  }

  // Layout components.  This is called whenever the document needs to be laid out.  Simply
  // call docLayout to rebuild the document.  Then adjust the scrollbars.
  public void doLayout() {
    if (docView.isPilotDisposed())
      return;
    Dimension d = getSize();
    int width = d.width;
    int height = d.height;
    // A size change discards the buffer so that paint builds one of the new size.
    if (buffer != null)
      if (buffer.getWidth(null) != width || buffer.getHeight(null) != height) {
        buffer.flush();
        buffer = null;
      }
    try {
      // Layout failures are logged and swallowed; the scrollbars are still adjusted below.
      docView.docLayout(width, height);
    } 
    catch (Exception e) {
      if (Debug.ex) 
        Debug.ex(e);
      if (Debug.trace)
        Debug.trace("Layout exception: " + e);
    }
    Scrollbar vbar = docView.vbar;
    Scrollbar hbar = docView.hbar;
    if (vbar != null && isVisible()) {
      int scrollpos = vbar.getValue();
      int totlen = docView.getDocHeight();
      // The thumb is the visible height, capped at the document height. With a 1000 pixel
      // document, a 400 pixel panel and a value of 800, the position is pulled back to 600 and
      // committed to both sy and nsy.
      int thumb = height;
      if (thumb > totlen)
        thumb = totlen;
      if (scrollpos + thumb > totlen) {
        scrollpos = totlen - thumb;
        nsy = scrollpos;
        sy = scrollpos;
      }
      vbar.setValues(scrollpos, thumb, 0, totlen);
      vbar.setBlockIncrement(thumb);
      vbar.setUnitIncrement(20);
      int hscrollpos = hbar.getValue();
      int htotlen = docView.getDocWidth();
      int hthumb = width;
      if (hthumb > htotlen)
        hthumb = htotlen;
      if (hscrollpos + hthumb > htotlen) {
        hscrollpos = htotlen - hthumb;
        nsx = hscrollpos;
        sx = hscrollpos;
      }
      hbar.setValues(hscrollpos, hthumb, 0, htotlen);
      hbar.setBlockIncrement(hthumb);
      hbar.setUnitIncrement(20);

        // Show or hide the bars as needed.
      boolean doValidate = false;
      // Bars are shown whenever content overflows but hidden only when validateTreeNesting is at
      // most 1.
      if (totlen <= thumb) {
        if (vbar.isVisible() && docView.validateTreeNesting <= 1) {
          vbar.setVisible(false);
          doValidate = true;
        }
      } 
      else {
        if (!vbar.isVisible()) {
          vbar.setVisible(true);
          doValidate = true;
        }
      }
      if (htotlen <= hthumb) {
        if (hbar.isVisible() && docView.validateTreeNesting <= 1) {
          hbar.setVisible(false);
          doValidate = true;
        }
      } 
      else {
        if (!hbar.isVisible()) {
          hbar.setVisible(true);
          doValidate = true;
        }
      }
      // A visibility change revalidates the pane panel and returns, skipping docPostLayout and
      // child syncing here.
      if (doValidate) {
          docView._panePanel.validateTree();
          return;
      }
    }
    docView.docPostLayout();
    // Commits any pending scroll; setting childrenHidden and clearing lastScrollTime forces
    // showChildren past both of its guards.
    sx = nsx;
    sy = nsy;
    childrenHidden = true;
    lastScrollTime = 0;
    showChildren();
  }

  void scroll(int x, int y) {
    // Only nsx/nsy change here; sx/sy keep the painted offset so paint can measure how far the
    // content moved.
    if (docView.canScroll(x, y)) {
      nsx = x;
      nsy = y;
      hideChildren();
      repaint();
      // Delays showChildren by repaintTimeout, so children stay hidden until scrolling pauses.
      lastScrollTime = System.currentTimeMillis();
      docView.postShowChildren(this);
    }
  }

  // Clamps negative dimensions to zero.
  public void setBounds(int x, int y, int width, int height) {
    if (width < 0 || height < 0) {
      if (Debug.trace)
        Debug.trace("Error: negative dimension: w=" + width + " h=" + height);
      if (width < 0)
        width = 0;
      if (height < 0)
        height = 0;
    }
    super.setBounds(x, y, width, height);
  }

  // Paints without clearing the background first.
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    if (docView.isPilotDisposed())
      return;
    if (!docView.doesAutoRepaint())
      return;
    if (g == null)
      return;
    Rectangle clip = g.getClipBounds();
    Dimension d = getSize();
    if (clip != null) {
      // A clip lying wholly outside the panel paints nothing.
      if (clip.x >= d.width)
        return;
      if (clip.y >= d.height)
        return;
      if (clip.x + clip.width < 0)
        return;
      if (clip.y + clip.height < 0)
        return;
    }
    if (buffer == null) {
      try {
        // The buffer is created lazily; if creation fails, this paint is skipped.
        buffer = createImage(d.width, d.height);
      } 
      catch (Exception e) {
        return;
      }
    }
    Graphics dbeGc = buffer.getGraphics();
    if (dbeGc == null) {
      if (buffer != null)
        buffer.flush();
      buffer = null;
      return;
    }
    // When scrolling along one axis, copy the still visible area and repaint only the exposed strip.
    if (!preventOptimisedPaintOnce && !docView.docContainsFixedBoxes() && (nsx == sx || nsy == sy)) {
      if (clip == null || (clip.width == d.width && clip.height == d.height)) {
        if (nsy < sy) {       // content moves down
          if ((sy - nsy) < d.height) {
            g.copyArea(0, 0, d.width, d.height - (sy - nsy), 0, sy - nsy);
            g.setClip(0, 0, d.width, sy - nsy);
            }
        } 
        else if (nsy > sy) {      // content moves up
          if ((nsy - sy) < d.height) {
            // Example: sy 100, nsy 130 and height 400 copy rows 30 to 399 up by 30 and clip to the
            // exposed strip at y 370, 30 high.
            g.copyArea(0, nsy - sy, d.width, d.height - (nsy - sy), 0, sy - nsy);
            g.setClip(0, d.height - (nsy - sy), d.width, nsy - sy);
            }
        } 
        else {
          if (nsx < sx) {       // content moves right
            if ((sx - nsx) < d.width) {
              g.copyArea(0, 0, d.width - (sx - nsx), d.height, sx - nsx, 0);
              g.setClip(0, 0, sx - nsx, d.height);
              }
          } else if (nsx > sx && (nsx - sx) < d.width) {
              // content moves left
            g.copyArea(nsx - sx, 0, d.width - (nsx - sx), d.height, sx - nsx, 0);
            g.setClip(d.width - (nsx - sx), 0, nsx - sx, d.height);
            }
        }
        // The clip is now the exposed strip, or the whole panel if nothing moved; with a partial
        // incoming clip, the pending offset stays uncommitted.
        clip = g.getClipBounds();
        sy = nsy;
        sx = nsx;
      }
    } 
    else {
      sx = nsx;
      sy = nsy;
    }
    if (clip == null) {
      g.setClip(0, 0, d.width, d.height);
      clip = g.getClipBounds();
    }
    dbeGc.setClip(clip);
    layoutPending = false;
    paintDocument(dbeGc, clip);
    if (!layoutPending) {
      childrenHidden = true;
      showChildren();
    }
    dbeGc.dispose();
    if (buffer != null) {
      // Only the clip rectangle is copied from the buffer, at the same panel coordinates.
      g.drawImage(buffer, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height,
          clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, null);
    }
    preventOptimisedPaintOnce = false;
  }

  private void paintDocument(Graphics g, Rectangle clip) {
    // Translating by the scroll offset lets docPaint draw at document coordinates. With sy 500, a
    // clip at (0, 0, 800, 30) becomes (0, 500, 800, 30).
    g.translate(-sx, -sy);
    g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
    docView.docPaint(g);
    g.translate(sx, sy);
    // After translating back, fixed content is painted in panel coordinates, and the clip still
    // covers the same screen area.
    docView.docPaintFixed(g);
  }

  private boolean matchesButton(int button, InputEvent ev) {
    if (button < 0)
      return false;
    int mod = ev.getModifiers();
    // Button 0 matches the primary button or an event with no modifiers; button 1 matches
    // BUTTON3_MASK; any other value never matches.
    if (button == 0 && (mod == 0 || (mod & InputEvent.BUTTON1_MASK) != 0))
      return true;
    if (button == 1 && (mod & InputEvent.BUTTON3_MASK) != 0)
      return true;
    return false;
  }

  private void handleDrag(MouseEvent ev) {
    // Recorded first so that pending ScrollTimers can tell the pointer has moved.
    lastY = ev.getY();
    if (matchesButton(scrollButton, ev)) {
      if (dragStartX >= 0) {
        int x = dragStartX - ev.getX();
        int y = dragStartY - ev.getY();
        // Only the dominant axis scrolls. From (100, 100) to (95, 80) the deltas are 5 and 20, so
        // the view scrolls 20 pixels down.
        if (Math.abs(x) > Math.abs(y))
          y = 0;
        else
          x = 0;
        docView.setScrollPosition(sx + x, sy + y);
      }
      // The first drag event only records its point; each later event scrolls by the movement
      // since the previous one.
      dragStartX = ev.getX();
      dragStartY = ev.getY();
      return;
    }
    if (matchesButton(selectButton, ev)) { // dragging a selection
      if (selectX >= 0) {
        int step = 0;
        // A pointer below or above the panel gives a positive or negative step of scrollHeight;
        // inside the panel the step is 0 and only the selection updates.
        if (ev.getY() > getSize().height) {
          step = scrollHeight;
        } 
        else if (ev.getY() < 0) {
          step = -scrollHeight;
        }
        autoScroll(step, ev.getX(), ev.getY());
      } 
      else {
        selectX = ev.getX();
        selectY = ev.getY();
      }
      return;
    }
  }

  private void autoScroll(int step, int x, int y) {
    if (step != 0) {
      long curTime = System.currentTimeMillis();
      // Scrolling is throttled to once per scrollTimeout ms, and it stops with no selection update
      // once the vertical bar is at either end.
      if (curTime - lastScrollTime > scrollTimeout) {
        int maxy = docView.vbar.getMaximum();
        int vis = docView.vbar.getVisibleAmount();
        int val = docView.vbar.getValue();
        if (step > 0 && val + vis == maxy) {
          return;
        }
        if (step < 0 && val == 0) {
          return;
        }
        docView.setScrollPosition(sx, sy + step);
        lastScrollTime = curTime;
        // The anchor is in panel coordinates, so it moves against the scroll to stay on the same
        // text: with step 14, an anchor at 200 becomes 186.
        selectY -= step; // make selection invariant wrt scrolling
      }
      ScrollTimer timer = new ScrollTimer(this, x, y, step);
      // A timer is scheduled even when throttled, so scrolling continues while the pointer rests
      // outside the panel.
      docView.getPilot().getStorm().runOnEventThreadLater(timer, scrollTimeout + 10);
    }
    docView.docSetSelection(selectX, selectY, x, y+step);
  }

  private static class ScrollTimer implements Runnable {
    /**
     * Holds the pointer position and step as they were when the timer was scheduled.
     */
    final DocPanel owner;
    final int dragY, selX, scrollStep;

    ScrollTimer(DocPanel owner, int x, int y, int step) {
      this.owner = owner;
      dragY = y;  scrollStep = step;  selX = x;
    }
    public void run() {
      owner.verifyScrollTime(this);
    }
  }

  // Keeps auto-scrolling while the mouse has not moved since the timer was scheduled.
  void verifyScrollTime(ScrollTimer sd) {
    // selectX is -1 once the button is released, so timers that fire after release do nothing.
    if (selectX != -1 && sd.dragY == lastY) {
      autoScroll(sd.scrollStep, sd.selX, sd.dragY);
    }
  }

  private void handlePress(MouseEvent ev) {
    // Takes focus so key events reach this panel; a select-button press also clears the old
    // selection before a new drag.
    requestFocus();
    if (matchesButton(selectButton, ev)) {
      docView.docClearSelection();
    }
  }

  private void handleRelease(MouseEvent ev) {
    dragStartX = -1;
    // Ends both the scroll drag and the selection drag.
    selectX = -1;
  }

  private void handleExit(MouseEvent ev) {
    // Only scroll dragging is reset; a selection drag keeps going outside the panel so auto-scroll
    // can run.
    dragStartX = -1;
  }

  private void handleClick(MouseEvent ev) {
    if (matchesButton(selectButton, ev)) {
      int count = ev.getClickCount();
      int x = ev.getX();
      int y = ev.getY();
      Html4DocumentAccess access = new Html4DocumentAccess(docView.getPilot());
      // Single and triple clicks do nothing here; double clicks pass mode 2 and quadruple clicks
      // pass mode 0 to setSelection at the click point.
      switch (count) {
        case 1:
          break;
        case 2:
          access.setSelection(2, x, y);
          break;
        case 3:
          break;
        case 4:
          access.setSelection(0, x, y);
          break;
      }
      return;
    }
  }

  protected void processEvent(AWTEvent e) {
    // When the view returns false, the event reaches neither the registered listeners nor the
    // handlers below.
    if(docView.onComponentEvent(this, e)) {
      super.processEvent(e);
      switch (e.getID()) {
        case MouseEvent.MOUSE_CLICKED:
          handleClick((MouseEvent)e);
          break;
        case MouseEvent.MOUSE_PRESSED:
          handlePress((MouseEvent)e);
          break;
        case MouseEvent.MOUSE_RELEASED:
          handleRelease((MouseEvent)e);
          break;
        case MouseEvent.MOUSE_EXITED:
          handleExit((MouseEvent)e);
          break;
        case MouseEvent.MOUSE_DRAGGED:
          handleDrag((MouseEvent)e);
          break;
      }
    }
  }

  private void installListener() {
    try {
        // The listener class is loaded by name and built from its first public constructor, with
        // this panel as its argument.
        Constructor listenerConstructor = 
            Class.forName("ice.util.awt.jdk12.AWTEventListener").getConstructors()[0];
        awtListener = listenerConstructor.newInstance(this);
        if(Debug.trace) Debug.trace("Custom AWTEventListener constructed.");
    }catch(Throwable t) {
        if(Debug.trace) Debug.trace("Problem constructing custom AWTEventListener.");
        if(Debug.ex) Debug.ex(t);
    }        
  }
  
  public void receiveEvent(AWTEvent e) {
    // Handles only events whose source is this panel, sending them through the same gate as
    // processEvent.
    if(equals(e.getSource())) processEvent(e);
  }
  
  public void dispose() {
    if(awtListener != null) disposeListener();
  }
  
  private void disposeListener() {
    try {
        // Calls the no-argument dispose declared by the listener's class; failures are only
        // logged.
        Method dispose = awtListener.getClass().getDeclaredMethod("dispose",null);
        dispose.invoke(awtListener, null);
        if(Debug.trace) Debug.trace("Custom AWTEventListener disposed.");
    }catch(Throwable t) {
        if(Debug.ex) Debug.ex(t);
    }
  }
}
