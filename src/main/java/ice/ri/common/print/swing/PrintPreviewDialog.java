package ice.ri.common.print.swing;

import ice.debug.Debug;
import ice.pilots.html4.ThePilot;
import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.AbstractPageDecoration;
import ice.storm.print.StormPageFormat;
import ice.storm.print.jdk12.PageableDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.w3c.dom.html.HTMLDocument;

/**
 * Modal preview of the printer output for one viewport at a time. The combo box for frames appears
 * only when the root viewport has children. The dialog rebuilds its widgets each time it is shown.
 */
public class PrintPreviewDialog
  extends JDialog
  implements WindowListener, ActionListener, ItemListener, Runnable, PropertyChangeListener
{
  private PrintComponent             printComponent;
  private JButton                    printButton;
  private JButton                    pageSetupButton;
  private JButton                    nextPageButton;
  private JButton                    previousPageButton;
  private JButton                    firstPageButton;
  private JButton                    lastPageButton;
  private JButton                    portraitButton;
  private JButton                    landscapeButton;
  private JButton                    closeButton;
  private JComboBox                  zoomCombo;
  private JComboBox                  frameCombo;
  private WholeNumberJTextField      pageField;
  private JLabel                     pageCountLabel;
  private StormPrinter               printer;
  private StormPageFormat            pageFormat;
  private Vector                     viewports;
  private Viewport                   currentViewport;
  private Viewport                   rootViewport;
  /**
   * Entries line up one-to-one with the first 13 zoom combo items. Index 7 is 100%, and combo
   * index 13 ("Scale To Fit") has no entry here.
   */
  private double                     scaleOptions[] = { 0.30, 0.40, 0.50, 0.60, 0.70, 0.80, 0.90,
    1.0, 1.25, 1.50, 1.75, 2.0, 3.0 };
  private JFrame                     owner;
  private double                     scale = 1.0;
  private double                     printerWidth = 0.0;
  /**
   * Zero-based page index. PrintComponent.paint draws this page, so it must stay in step with the
   * printer's index.
   */
  private int                        pageIndex = 0;
  private JScrollPane                scrollPane;
  /**
   * Pixels added to the page width and height to get the component size. For example, a 600 x 800
   * page gives a 625 x 825 component.
   */
  private int                        sizeMargin = 25;

  /**
   * Constructs a print preview dialog.
   * 
   * @param owner the owner of the dialog
   * @param rootViewport root viewport that contains all the other viewports
   * @param pageFormat the page setup information
   */
  public PrintPreviewDialog(JFrame owner, Viewport rootViewport, StormPageFormat pageFormat)
  {
    super(owner, "Print preview ", true);

    // Works on a copy, so the caller's format changes only if it uses the value returned by
    // showDialog.
    this.pageFormat = (StormPageFormat) pageFormat.clone();
    this.owner = owner;
    this.rootViewport = rootViewport;

    // Assemble a vector of viewports. If this application has only one viewport, it is the
    // the root viewport. If this application supports frames, the root viewport is the top-most
    // viewport and other viewports are children of the root viewport.
    viewports = new Vector();
    // The root viewport is always element 0. Its children follow.
    this.rootViewport.getViewAndAllChildren(viewports);

    // Select the default drop-down list choice - top-most viewport.
    currentViewport = (Viewport) viewports.elementAt(0);

    // Refresh the title, URL and date decorations of this dialog's copy for the viewport.
    PageSetupDialog.refreshPageDecoration(currentViewport, this.pageFormat);

    setTitle("Print preview - " + pilotTitle(this.rootViewport));

    addWindowListener(this);

    try
    {
      printer = currentViewport.getPilot().createPrinter();
    }
    catch (NullPointerException e)
    {
      Debug.trace("Pilot does not support property " + e);
      return;
    }
    if (printer != null)
    {
      printerWidth = printer.getDimension().width;

      // Perform checking and corrections only for "Scale To Fit" mode.
      if (pageFormat.isScaleToFitEnabled() && printerWidth > pageFormat.getImageableWidth())
      {
        // Shrinks the page to fit the imageable width. For example, a printer width of 800 and an
        // imageable width of 400 give a scale of 0.5. The scale is never raised above 1.0 here.
        scale = (1.0 / printerWidth) * this.pageFormat.getImageableWidth();
        this.pageFormat.setScale(scale);
      }
      else
      {
        if (pageFormat.isScaleToFitEnabled()) // if 'Scale To Fit' mode and no need to scale down
                                              // the drawing
          this.pageFormat.setScale(1.0);
      }

      printer.setStormPageFormat(this.pageFormat);
      this.pageFormat.setImageableAreaChangedFlag(true);
    }
  }

  /**
   * Blocks until the modal dialog closes, then returns this dialog's copy of the format, including
   * any zoom, orientation or page setup changes.
   */
  public StormPageFormat showDialog()
  {
    // A viewport whose pilot gave no printer has nothing to preview: no window opens.
    if (printer == null) return pageFormat;
    setVisible(true);
    return pageFormat;
  }

  private void buildUi()
  {
    // Close button.
    closeButton = new JButton("Close");
    closeButton.addActionListener(this);
    closeButton.setMnemonic('C');

    // Go to the next page button.
    nextPageButton = new JButton(">");
    nextPageButton.setMargin(new Insets(1, 1, 1, 1));
    nextPageButton.addActionListener(this);

    // Go to the previous page button.
    previousPageButton = new JButton("<");
    previousPageButton.setMargin(new Insets(1, 1, 1, 1));
    previousPageButton.addActionListener(this);

    // Go to the first page button.
    firstPageButton = new JButton("|<");
    firstPageButton.setMargin(new Insets(1, 1, 1, 1));
    firstPageButton.addActionListener(this);

    // Go to the last page button.
    lastPageButton = new JButton(">|");
    lastPageButton.setMargin(new Insets(1, 1, 1, 1));
    lastPageButton.addActionListener(this);

    // Print button.
    printButton = new JButton("Print");
    printButton.addActionListener(this);
    printButton.setMnemonic('P');

    // Page Setup button.
    pageSetupButton = new JButton("Page Setup...");
    pageSetupButton.setMargin(new Insets(1, 1, 1, 1));
    pageSetupButton.addActionListener(this);
    pageSetupButton.setMnemonic('S');

    // Portrait button.
    portraitButton = new JButton("Portrait");
    portraitButton.setMargin(new Insets(1, 1, 1, 1));
    portraitButton.addActionListener(this);
    portraitButton.setMnemonic('o');

    // Landscape button.
    landscapeButton = new JButton("Landscape");
    landscapeButton.setMargin(new Insets(1, 1, 1, 1));
    landscapeButton.addActionListener(this);
    landscapeButton.setMnemonic('l');

    // Current page number field and total page count label.
    pageField = new WholeNumberJTextField(pageIndex + 1, 5, 3);
    pageField.addActionListener(this);
    pageCountLabel = new JLabel(" of " + printer.getPageCount());

    // Zoom combo box.
    zoomCombo = new JComboBox();
    zoomCombo.addItem("30%");
    zoomCombo.addItem("40%");
    zoomCombo.addItem("50%");
    zoomCombo.addItem("60%");
    zoomCombo.addItem("70%");
    zoomCombo.addItem("80%");
    zoomCombo.addItem("90%");
    zoomCombo.addItem("100%");
    zoomCombo.addItem("125%");
    zoomCombo.addItem("150%");
    zoomCombo.addItem("175%");
    zoomCombo.addItem("200%");
    zoomCombo.addItem("300%");
    zoomCombo.addItem("Scale To Fit");
    // Runs before the item listener is added, so the initial selection does not trigger
    // itemStateChanged.
    syncZoomCombo();
    zoomCombo.addItemListener(this);

    printer.setStormPageFormat(pageFormat);
    pageFormat.setImageableAreaChangedFlag(true);

    // Frames selection combo box.
    frameCombo = new JComboBox();
    for (Enumeration e = viewports.elements(); e.hasMoreElements();)
    {
      Viewport v = (Viewport) e.nextElement();
      frameCombo.addItem("Frame " + v.getId());
    }
    // Added after the items are filled in. Adding the first item selects it, and selectFrame would
    // then run before printComponent exists.
    frameCombo.addItemListener(this);

    // Print component that lets the printer print into a buffer.
    printComponent = new PrintComponent(printer);

    // Page panel lets a page component with margins scroll.
    Container pagePanel = new JPanel(true);
    pagePanel.add(printComponent);

    // Scroll pane with the preview page in it.
    scrollPane = new JScrollPane(pagePanel);
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
    scrollPane.setBackground(Color.gray);

    // Print preview button panel.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    if (viewports.size() > 1)
      panel.add(frameCombo);
    panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    panel.add(printButton);
    panel.add(pageSetupButton);
    panel.add(firstPageButton);
    panel.add(previousPageButton);
    panel.add(pageField);
    panel.add(pageCountLabel);
    panel.add(nextPageButton);
    panel.add(lastPageButton);
    panel.add(zoomCombo);
    panel.add(portraitButton);
    panel.add(landscapeButton);

    // Build overall UI.
    Container cp = new JPanel(true);
    setContentPane(cp);
    cp.setLayout(new BorderLayout());
    cp.add(panel, BorderLayout.NORTH);
    cp.add(scrollPane, BorderLayout.CENTER);

    // Sized to the owner and offset 20 pixels, so the dialog covers the owner's window without
    // hiding its edges.
    setSize(owner.getWidth(), owner.getHeight());
    setLocation(owner.getLocation().x + 20, owner.getLocation().y + 20);
  }
  public void setVisible(boolean visible)
  {
    // buildUi must run before super.setVisible. For a modal dialog that call blocks until the
    // dialog is hidden, so the repaint below runs only after closing.
    if (visible) buildUi(); // Build UI every time the dialog opens.
    super.setVisible(visible);
    scrollPane.repaint();
  }

  public void dispose()
  {
    if (printer != null) printer.dispose();
    //refresh the viewport
    Viewport vp = (Viewport) viewports.elementAt(0);
    // Changing the zoom and setting it back forces the top-most viewport to refresh after the
    // preview. The last call decides the zoom it keeps.
    vp.setZoom(255);
    vp.setZoom(256);
    if (super.getParent() != null)
    {
      super.getParent().validate();
      super.getParent().repaint();
    }
    super.dispose();
  }

  // Prints with Swing double buffering turned off.
  public void run()
  {
    // Runs on the event thread through invokeLater. Double buffering is switched back on only
    // after both print branches.
    RepaintManager rm = RepaintManager.currentManager(this);
    rm.setDoubleBufferingEnabled(false);

    // In case the client code has changed the root viewport, we need to re-populate the array of
    // viewports.
    viewports = new Vector();
    // viewports is replaced here, so an index into it taken before printing may no longer match
    // the frame combo.
    rootViewport.getViewAndAllChildren(viewports);

    // Print the top-most viewport only, or every viewport separately.
    if (pageFormat.getFramePrintFormat() == 3)
    {
      // Each print job gets a fresh printer for its viewport, with the scale-to-fit scale worked
      // out again from that printer's width.
      printer.dispose();
      Viewport v = (Viewport) viewports.elementAt(0);
      PageSetupDialog.refreshPageDecoration(v, pageFormat);
      printer = v.getPilot().createPrinter();
      printerWidth = printer.getDimension().width;
      if (pageFormat.isScaleToFitEnabled() && printerWidth > pageFormat.getImageableWidth())
      {
        scale = (1.0 / printerWidth) * pageFormat.getImageableWidth();
        pageFormat.setScale(scale);
      }
      else
      {
        if (pageFormat.isScaleToFitEnabled()) // if 'Scale To Fit' mode and no need to scale down
                                              // the drawing
          pageFormat.setScale(1.0);
      }
      printer.setStormPageFormat(pageFormat);
      printDocument(printer);
      printer.dispose();
    }
    else if (pageFormat.getFramePrintFormat() == 1)
    {
      for (Enumeration e = viewports.elements(); e.hasMoreElements();)
      {
        Viewport v = (Viewport) e.nextElement();
        PageSetupDialog.refreshPageDecoration(v, pageFormat);
        printer.dispose();
        printer = v.getPilot().createPrinter();
        printerWidth = printer.getDimension().width;
        if (pageFormat.isScaleToFitEnabled() && printerWidth > pageFormat.getImageableWidth())
        {
          scale = (1.0 / printerWidth) * pageFormat.getImageableWidth();
          pageFormat.setScale(scale);
        }
        else
        {
          if (pageFormat.isScaleToFitEnabled()) // if 'Scale To Fit' mode and no need to scale down
                                                // the drawing
            pageFormat.setScale(1.0);
        }
        printer.setStormPageFormat(pageFormat);
        // setPrintDialogVisible(true) in printDocument means the print dialog is shown once for
        // every viewport.
        printDocument(printer);
      }
    }

    rm.setDoubleBufferingEnabled(true);

    // Display a preview for the current viewport.
    PageSetupDialog.refreshPageDecoration(currentViewport, pageFormat);
    // The preview printer is recreated for the selected viewport, because the printing branches
    // replaced the field; the last one is released first.
    printer.dispose();
    printer = currentViewport.getPilot().createPrinter();
    printer.setStormPageFormat(pageFormat);
    printComponent.setPrinter(printer);
    printComponent.repaint();
  }

  private void printDocument(StormPrinter printer)
  {
    PageableDocument doc = new PageableDocument(printer);
    doc.setPrintDialogVisible(true);
    doc.print();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == closeButton)
    {
      setVisible(false);
      dispose();
    }
    else if (e.getSource() == nextPageButton)
    {
      // Starts from the printer's own index. The pageIndex field is set to match so the next paint
      // draws the same page.
      pageIndex = printer.getPageIndex();
      pageIndex++;
      printer.setPageIndex(pageIndex);
    }

    else if (e.getSource() == previousPageButton)
    {
      pageIndex = printer.getPageIndex();
      pageIndex--;
      printer.setPageIndex(pageIndex);
    }
    else if (e.getSource() == firstPageButton)
    {
      pageIndex = 0;
      printer.setPageIndex(pageIndex);
    }
    else if (e.getSource() == lastPageButton)
    {
      pageIndex = printer.getPageCount() - 1;
      printer.setPageIndex(pageIndex);
    }
    else if (e.getSource() == printButton)
    {
      // Print later on the event thread, so the dialog box and button can repaint first.
      SwingUtilities.invokeLater(new Thread(this, "printer-thread"));
      return;
    }
    else if (e.getSource() == pageSetupButton)
    {
      // The format is replaced by whatever PageSetupDialog returns. The zoom combo and frame combo
      // are then brought in line with it.
      pageFormat = new PageSetupDialog(owner, rootViewport, pageFormat).showDialog();
      pageIndex = 0;

      syncZoomCombo();
      // Changing the selection fires itemStateChanged, which calls selectFrame and replaces the
      // printer before the next line uses it.
      frameCombo.setSelectedIndex(pageFormat.getSelectedViewportIndex());
      printer.setStormPageFormat(pageFormat);
      printComponent.setPrinter(printer);
      printComponent.setSize((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
            .getPageHeight()
            + sizeMargin);
    }
    else if (e.getSource() == portraitButton)
    {
      if (pageFormat.getOrientation() != 1)
      {
        pageFormat.setOrientation(1);
        // The zoom is applied again because scale-to-fit depends on the imageable width, and that
        // width changes with orientation.
        pageFormat.setScale(scaleForIndex(zoomCombo.getSelectedIndex()));
        printer.setStormPageFormat(pageFormat);
        pageIndex = 0;
        printComponent.setSize((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
            .getPageHeight()
            + sizeMargin);
      }
    }
    else if (e.getSource() == landscapeButton)
    {
      if (pageFormat.getOrientation() != 0)
      {
        pageFormat.setOrientation(0);
        pageFormat.setScale(scaleForIndex(zoomCombo.getSelectedIndex()));
        printer.setStormPageFormat(pageFormat);
        pageIndex = 0;
        printComponent.setPrinter(printer);
        printComponent.setSize((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
            .getPageHeight()
            + sizeMargin);
      }
    }
    else if (e.getSource() == pageField)
    {
      int val = pageField.getValue();
      // Numbers outside 1..page count are ignored. updatePageField then puts back the current page
      // number.
      if (val >= 1 && val <= printer.getPageCount())
      {
        pageIndex = val - 1;
        printer.setPageIndex(pageIndex);
      }
    }
    // Every branch except Print ends here. It refreshes the page number and count, marks the
    // cached page image stale and repaints.
    updatePageField();
    printComponent.setPageComponentDirty(); // force page repaint
    scrollPane.repaint();
  }

  /**
   * JComboBox fires one event for deselection and one for selection, so this method runs twice per
   * change. Both runs do the same work.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == zoomCombo)
    {
      scale = scaleForIndex(zoomCombo.getSelectedIndex());
      pageFormat.setScale(scale);
      printer.setStormPageFormat(pageFormat);
      pageIndex = 0;
    }
    else if (e.getSource() == frameCombo)
    {
      selectFrame(frameCombo.getSelectedIndex());
      PageSetupDialog.refreshPageDecoration(currentViewport, pageFormat);
    }
    updatePageField();
    printComponent.setPageComponentDirty(); // force page repaint
    scrollPane.repaint();
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    String p = e.getPropertyName();
    String v = "";
    // Non-string values fall back to "", so the equals check below cannot see a null.
    if (e.getNewValue() instanceof String) v = (String) e.getNewValue();

    // Once rendering finishes, the document layout may have changed, so the format is applied
    // again and the page is redrawn.
    if (p.equals("contentRendering") && v.equals("finished"))
    {
      pageFormat.setImageableAreaChangedFlag(true);
      printer.setStormPageFormat(pageFormat);
      printComponent.setPageComponentDirty(); // force page repaint
      scrollPane.validate();
      scrollPane.repaint();
    }
  }

  private void selectFrame(int i)
  {
    pageIndex = 0;
    currentViewport = (Viewport) viewports.elementAt(i);
    // The old printer is disposed before its replacement is created. printerWidth must be updated
    // before scaleForIndex, which reads it for scale-to-fit.
    printer.dispose();
    printer = currentViewport.getPilot().createPrinter();
    printerWidth = printer.getDimension().width;
    pageFormat.setScale(scaleForIndex(zoomCombo.getSelectedIndex()));
    pageFormat.setSelectedViewportIndex(i);
    printer.setStormPageFormat(pageFormat);
    printComponent.setPrinter(printer);
    printComponent.setSize((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
        .getPageHeight()
        + sizeMargin);
    scrollPane.repaint();
  }

  private void syncZoomCombo()
  {
    if (!pageFormat.isScaleToFitEnabled())
    {
      // if scale on the page format is not one of the zoom combo level items, reset the scale to
      // 1.0 and reset the zoom combo to 100%
      double scale = Math.round(pageFormat.getScale() * 100.0) / 100.0;
      int found = 0;
      for (int i = 0; i < scaleOptions.length; i++)
        if (scale == scaleOptions[i])
        {
          zoomCombo.setSelectedIndex(i);
          found = 1;
          break;
        }

      // For a scale not in the list, such as 0.65, the combo goes to 100% and the format's scale
      // is reset to 1.0.
      if (found == 0)
      {
        zoomCombo.setSelectedIndex(7);
        pageFormat.setScale(1.0);
      }
    }
    else
      zoomCombo.setSelectedIndex(13); // "Scale to fit" selection
  }

  /**
   * Also sets the format's scale-to-fit flag as a side effect. Any index past the list counts as
   * "Scale To Fit".
   */
  private double scaleForIndex(int i)
  {
    // indices of the options to the left of "Scale to Fit"
    if (i >= 0 && i < scaleOptions.length)
    {
      pageFormat.setScaleToFitEnabled(false);
      return scaleOptions[i];
    }

    pageFormat.setScaleToFitEnabled(true);

    // scale down only if the printer width exceeds the imageable width, else print at 100%
    scale = 1.0;
    if (printerWidth > pageFormat.getImageableWidth())
      scale = (1.0 / printerWidth) * pageFormat.getImageableWidth();
    return scale;
  }

  private String pilotTitle(Viewport vp)
  {
    // Returns a title based on the type of pilot.
    Pilot pilot = vp.getPilot();
    if (pilot instanceof ThePilot)
    {
      HTMLDocument htmlDoc = (HTMLDocument) (((ThePilot) pilot).getDocument());
      return htmlDoc.getTitle();
    }
    else if (pilot instanceof ice.pilots.text.ThePilot) return "Text Pilot";
    else if (pilot instanceof ice.pilots.image.ThePilot) return "Image Pilot";
    // Pilots not listed here get an empty title.
    return "";
  }

  private void updatePageField()
  {
    pageField.setValue(printer.getPageIndex() + 1);
    pageCountLabel.setText(" of " + printer.getPageCount());
  }

  public void windowClosing(WindowEvent evt)
  {
    setVisible(false);
    printer.dispose();
    dispose();
  }

  public void windowClosed(WindowEvent evt)
  {
  }

  public void windowOpened(WindowEvent evt)
  {
  }

  public void windowIconified(WindowEvent evt)
  {
  }

  public void windowDeiconified(WindowEvent evt)
  {
  }

  public void windowActivated(WindowEvent evt)
  {
  }

  public void windowDeactivated(WindowEvent evt)
  {
  }

  /**
   * Draws one preview page from a cached image. The image is redrawn by the printer only after
   * setPageComponentDirty.
   */
  class PrintComponent
    extends JComponent
  {
    private StormPrinter    printer;
    private StormPageFormat pageFormat;
    private Image           pageImage;
    private boolean         dirty = true;

    PrintComponent(StormPrinter printer)
    {
      this.printer = printer;
      pageFormat = printer.getStormPageFormat();
      this.setSize(new Dimension((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
          .getPageHeight()
          + sizeMargin));
    }

    public void setPrinter(StormPrinter printer)
    {
      this.printer = printer;
      pageFormat = printer.getStormPageFormat();
    }
    /**
     * The width, height, size and preferred size are always recomputed from the page format. This
     * way layout follows page size and orientation without explicit resizes.
     */
    public int getWidth()
    {
      return (int) pageFormat.getPageWidth() + sizeMargin;
    }

    public int getHeight()
    {
      return (int) pageFormat.getPageHeight() + sizeMargin;
    }

    public Dimension getPreferredSize()
    {
      setPreferredSize(new Dimension((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
          .getPageHeight()
          + sizeMargin));
      return super.getPreferredSize();
    }

    public Dimension getSize()
    {
      setSize(new Dimension((int) pageFormat.getPageWidth() + sizeMargin, (int) pageFormat
          .getPageHeight()
          + sizeMargin));
      return super.getSize();
    }

    public void paintComponent(Graphics g)
    {
      scrollPane.repaint();
      paint(g);
    }

    public void setPageComponentDirty()
    {
      dirty = true;
    }

    public void paint(Graphics gg)
    {
      Graphics2D g2 = (Graphics2D) gg;
      Dimension size = getSize();
      double ix = 0.0;  // distance from 0 in x direction to the beginning of page.
      double iy = 0.0;  // distance from 0 in y direction to the beginning of page.

      // Centers the page in the component. For example, a width of 625 and a page width of 600
      // give ix = 12.5, drawn at 12.
      if (pageFormat.getPageWidth() < size.width)
        ix = (size.width - pageFormat.getPageWidth()) / 2;

      if (pageFormat.getPageHeight() < size.height)
        iy = (size.height - pageFormat.getPageHeight()) / 2;

      g2.setColor(Color.white);
      g2.fillRect((int) ix, (int) iy, (int) pageFormat.getPageWidth(), (int) pageFormat
          .getPageHeight()); // clear

      // If the page component has been invalidated, need to update the backing image.
      if (dirty)
      {
        // The image is created at page size, so the printer draws in page coordinates starting at
        // 0,0.
        pageImage = createImage((int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());
        Graphics g = pageImage.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight()); // clear
        printer.printPage(g, pageIndex);
        g.dispose();
        dirty = false;
      }

      Graphics2D g = (Graphics2D) g2.create((int) ix, (int) iy, (int) pageFormat.getPageWidth(),
          (int) pageFormat.getPageHeight());
      g.drawImage(pageImage, 0, 0, this);
      g.dispose();
      g2.setColor(Color.lightGray);

      // The gray rectangle marks the imageable area, offset by the page margins.
      int x = (int) (ix + pageFormat.getMargin(AbstractPageDecoration.LEFT));
      int y = (int) (iy + pageFormat.getMargin(AbstractPageDecoration.TOP));
      g2.drawRect(x, y, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
      // draw a shadow and border around the page
      int shadowSize = 3;
      g2.setColor(Color.black);
      g2.drawRect((int) ix, (int) iy, (int) pageFormat.getPageWidth(), (int) pageFormat
          .getPageHeight());
      // A 3-pixel black strip along the right and bottom edges. Each strip is shifted by 3 pixels
      // so it reads as a shadow.
      g2.fillRect((int) (ix + pageFormat.getPageWidth()), (int) (iy + shadowSize), shadowSize,
          (int) pageFormat.getPageHeight());
      g2.fillRect((int) (ix + shadowSize), (int) (iy + pageFormat.getPageHeight()),
          (int) pageFormat.getPageWidth() - shadowSize, shadowSize);

      // The scroll pane is validated so its scroll bars follow any change in page size.
      scrollPane.validate();
    }
  }
}
