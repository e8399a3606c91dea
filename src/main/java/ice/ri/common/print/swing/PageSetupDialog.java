/*
 * Runs a two-panel Page Setup dialog that edits a clone of a StormPageFormat and returns that
 * clone. The constructor clones the caller's format into the static pageFormat and collects the
 * viewport tree. It then adds a settings panel (paper, orientation, scale, margins, headers and
 * footers) and an advanced panel (background, units, smart paging, frames) to one of three dialog
 * layouts. Each panel loads its fields from pageFormat and writes them back on save. The unit
 * chosen on the advanced panel reaches the margin fields of the first panel through the shared
 * unitIndex, marginPanel and margin fields. refreshPageDecoration is static and refreshes the
 * title, URL and date decorations of any format.
 */
package ice.ri.common.print.swing;

import ice.pilots.html4.ThePilot;
import ice.ri.common.dialog.swing.AbstractJSettingsDialog;
import ice.ri.common.dialog.swing.AbstractJSettingsDialogPanel;
import ice.ri.common.dialog.swing.DecimalJTextField;
import ice.ri.common.dialog.swing.JDefaultSettingsDialog;
import ice.ri.common.dialog.swing.JTabbedSettingsDialog;
import ice.ri.common.dialog.swing.JTreeSettingsDialog;
import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.storm.print.AbstractPageDecoration;
import ice.storm.print.PageNumberPageDecoration;
import ice.storm.print.StormPageFormat;
import ice.storm.print.StringPageDecoration;
import ice.util.unit.InchUnit;
import ice.util.unit.MmUnit;
import ice.util.unit.PointUnit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * PageSetupDialog displays a Modal Page Settings Dialog.  The created StormPageFormat is 
 * returned to the caller and applied to printing of the target viewport.
 */
public class PageSetupDialog {

    /**
     * Layout selectors for the constructor; any value other than BUTTON_LAYOUT or TREE_LAYOUT gets
     * the tabbed dialog.
     */
    public static final int TABBED_LAYOUT = 1;
    public static final int BUTTON_LAYOUT = 2;
    public static final int TREE_LAYOUT = 3;   

    /**
     * Static, so it is shared by every instance and by both inner panels; each new constructor
     * replaces it with a fresh clone, and showDialog returns whatever it holds at that moment.
     */
    private static StormPageFormat pageFormat;
    private static Locale locale;
    private JPanel marginPanel;
    private AbstractJSettingsDialog settingsDialog;
    private DecimalJTextField leftMarginField, topMarginField, rightMarginField, bottomMarginField;
    /**
     * The row order is the unit index used everywhere: unitIndex, the unit combo's items, the
     * value given to setPageSetupDialogUnit, and the branches in updateMarginFields and
     * applySettings (0 points, 1 mm, 2 inch).
     */
    private static String unitNames[][] = {{"points","Points"}, {"mm","Millimeters"}, {"inch","Inches"}};

    /**
     * The array index is the combo box index and the selection code in addDecoration, so
     * reordering these strings changes which decoration each choice builds; index 0 adds nothing.
     */
    private static String decorationNames[] = {"Blank", "Title", "URL", "Date/Time", "Page # of #"};

    /**
     * Written by the advanced panel's unit combo and read by the margin code of the settings
     * panel; it decides both how stored margins are shown and which unit class parses the typed
     * values.
     */
    private int unitIndex = 0;
    private Vector viewports;
    private Viewport sourceViewport;
    private Viewport targetViewport;

    public PageSetupDialog(JFrame frame, Viewport view, StormPageFormat format) {
	this(frame, view, format, TABBED_LAYOUT);
    }

    public PageSetupDialog(JFrame frame, Viewport view, StormPageFormat format, int layout) {
	// Working on a clone leaves the caller's format untouched unless the caller adopts the result
	// of showDialog.
	pageFormat = (StormPageFormat)format.clone();
	sourceViewport = view;
	// The viewport found under the source viewport's own id becomes the root of a depth-first list
	// of itself and all descendant viewports.
	viewports = collectViewports(sourceViewport.findViewportByName(sourceViewport.getId()));
	// Element 0 is always the root passed to collectViewports, so the target is that root viewport
	// itself, not one of its frames.
	targetViewport = (Viewport) viewports.elementAt(0);
	// Kept for the Date/Time header text, which addDecoration formats in the frame's locale.
	locale = frame.getLocale();

        if (layout == BUTTON_LAYOUT) {
            settingsDialog = new JDefaultSettingsDialog(frame, "Page Setup", 450, 450);
        }
	else if (layout == TREE_LAYOUT) {
	    settingsDialog = new JTreeSettingsDialog(frame, "Page Setup", 500, 450);
	}
        else { // TABBED_LAYOUT
	    settingsDialog = new JTabbedSettingsDialog(frame, "Page Setup", 450, 450);
	}

	// Both panels report through save and cancel, so the dialog shows only OK and Cancel buttons.
	settingsDialog.setButtonDisplay(AbstractJSettingsDialog.OK_CANCEL);
        // The settings panel must be added first: the advanced panel's unit listener touches
        // marginPanel and the margin fields, which only the settings panel creates.
        settingsDialog.add(new PageSettingsPanel(settingsDialog));
        settingsDialog.add(new AdvancedPageSettingsPanel(settingsDialog));
    }


    /**
     * Shows dialog and returns a StormPageFormat that has been updated with settings.
     */
    public StormPageFormat showDialog() {
        // The cloned format gets only the changes a panel's save applies; after a cancel it keeps
        // the values it had before the dialog opened.
        settingsDialog.setVisible(true);
        return pageFormat;
    }

    /**
     * Picks a title line from the pilot type: the HTML document's title, a fixed label for the
     * text and image pilots, or an empty string for any other pilot.
     */
    private static String documentTitle(Viewport targetViewport) {
	String title = "";
	Pilot pilot = targetViewport.getPilot();
	if (pilot instanceof ThePilot)
	    title = ((ThePilot)pilot).getDDocument().getTitle();
	else if (pilot instanceof ice.pilots.text.ThePilot)
	    title = "Text Pilot";
	else if (pilot instanceof ice.pilots.image.ThePilot)
	    title = "Image Pilot";
	
	return title;
    }


    //
    // If the page decorations are meant to change during printing then we refresh the dynamic ones here.  
    //
    public static void refreshPageDecoration(Viewport targetViewport, StormPageFormat pageFormat) {
	// Title, URL and Date/Time entries are rebuilt in place with fresh text and the same
	// alignments. Other entries, including page numbers, are left alone.
	Vector decoration = pageFormat.getDecoration();
	
	for (int i=0; i <  decoration.size(); i++) {
	    
		if (decoration.elementAt(i) instanceof AbstractPageDecoration) {
		AbstractPageDecoration deco = (AbstractPageDecoration)decoration.elementAt(i);
		// Names are compared with ==, so an entry matches only when its name is the same String
		// instance from decorationNames, as addDecoration supplies.
		if (deco.getName() == decorationNames[1]) { 
		    StringPageDecoration title = new StringPageDecoration(decorationNames[1], 
									  documentTitle(targetViewport), 
									  deco.getVerticalAlignment(),
									  deco.getHorizontalAlignment());
		    decoration.set(i, title);
		}
		else if (deco.getName() == decorationNames[2]) {
		    StringPageDecoration url = new StringPageDecoration(decorationNames[2], 
									targetViewport.getLocation(), 
									deco.getVerticalAlignment(),
									deco.getHorizontalAlignment());
		    decoration.set(i, url);
		}
		else if (deco.getName() == decorationNames[3]) {
		    // This formatter uses the default locale, unlike addDecoration, which passes the
		    // dialog's locale.
		    SimpleDateFormat formatter = new SimpleDateFormat ("EEE, d MMM yyyy hh:mm:ss a");
		    Date currentTime = new Date();
		    String dateString = formatter.format(currentTime);
		    StringPageDecoration date = new StringPageDecoration(decorationNames[3], 
									 dateString, 
									 deco.getVerticalAlignment(),
									 deco.getHorizontalAlignment());
		    decoration.set(i, date);
		}
	    }
	}
    }


    //
    // Updates the values in the dialog fields to the current settings in the pageFormat
    // (margin sides: 1 top, 2 left, 3 bottom, 4 right)
    //
    private void updateMarginFields() {
	// Stored margins are in points; the unit class for unitIndex converts each side for display,
	// and unitIndex values outside 0 to 2 leave the fields unchanged.
	if (unitIndex == 0) {
	    PointUnit margin = new PointUnit();
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.LEFT));
	    // Rounds to two decimals: getUnits of 12.3456 gives round(1234.56) = 1235, and 1235 /
	    // 100.0 = 12.35, shown as "12.35"; a whole value shows as "10.0".
	    leftMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.TOP));
	    topMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.RIGHT));
	    rightMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.BOTTOM));
	    bottomMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	}
	else if (unitIndex == 1) {
	    MmUnit margin = new MmUnit();
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.LEFT));
	    leftMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.TOP));
	    topMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.RIGHT));
	    rightMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.BOTTOM));
	    bottomMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	}
	else if (unitIndex == 2) {
	    InchUnit margin = new InchUnit();
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.LEFT));
	    leftMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.TOP));
	    topMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.RIGHT));
	    rightMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	    margin.setPoints(pageFormat.getMargin(AbstractPageDecoration.BOTTOM));
	    bottomMarginField.setText(Math.round(margin.getUnits() * 100.0)/100.0 + "");
	}
    }

    
    /**
     * Preorder walk: each viewport's pilot refreshes its frame list before that viewport's
     * children are read, the viewport is added, then each child subtree follows in sibling order.
     */
    private Vector collectViewports(Viewport parent) {
	Vector viewports = new Vector();

	parent.getPilot().updateFrameList();
	viewports.add(parent);
	for (Viewport child = parent.getFirstChild(); child!=null; child=child.getNextSibling())
	    viewports.addAll(collectViewports(child));
	
	return viewports;
    }
	

    /**
     *  PageSettingsPanel represents the first of two panels found in the Modal Page
     *  Settings Dialog box.
     */
    public class PageSettingsPanel extends AbstractJSettingsDialogPanel implements DocumentListener {

	// Contraint object for GridBagLayout
	private GridBagConstraints constraints;

	// Paper Size combo menu.
	private JComboBox paperComboBox;

	// Shrink to fit check box and scale text field
	private JCheckBox shrinkCheckBox;
	private  WholeNumberJTextField scaleField;

	// Orientation radio buttons
	private JRadioButton portraitButton;
	private JRadioButton landscapeButton;

	// HeaderFooter font and font size combo menus
	private String[] fontFamilies;
	private JComboBox fontFamilyBox;

	/**
	 * Only these sizes can be chosen; loadSettings matches the font's size against these strings,
	 * so a stored size such as 9 selects nothing.
	 */
	private String[] fontSizes = {"4", "6", "8", "10", "12", "14"};
	private JComboBox fontSizeBox;

	// Header and footer decorations combo menus
	private JComboBox topLeftBox, topCenterBox, topRightBox, bottomLeftBox, bottomCenterBox, bottomRightBox;

	
	/**
	 * Constructs the PageSettingsPanel using the superclasses constructor and initLayout().
	 */
	public PageSettingsPanel(AbstractJSettingsDialog parent) {
	    super("Settings", parent);
	    initLayout();
	}


	/**
	 * Nest all the elements of the Panel using Swing's layout methods.
	 */
	private void initLayout() {

	    // One GridBagConstraints is reused for every addToGrid call; GridBagLayout copies the
	    // constraints on add, so later changes don't alter components already placed.
	    GridBagLayout layout = new GridBagLayout(); 
	    constraints = new GridBagConstraints();
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0;
	    constraints.insets = new Insets(2, 2, 2, 2);
	    setLayout(layout);

	    //---------------------------------------------------------------------------------------------*
	    // paperPanel -- (Paper Size)
	    JPanel paperPanel = new JPanel(new BorderLayout());

	    JLabel label = new JLabel("  Paper size: ");
	    label.setMaximumSize(label.getPreferredSize());

	    // The combo index is the paper index given to setPageSize and the one returned by
	    // findPageSize, so the list order must match StormPageFormat's.
	    paperComboBox = new JComboBox(StormPageFormat.PAPER_DISPLAY_NAMES);
	    paperComboBox.setMaximumSize(paperComboBox.getPreferredSize());

	    Box box = Box.createHorizontalBox();
	    box.add(label);
	    box.add(paperComboBox);

	    Box vBox = Box.createVerticalBox();
	    vBox.add(box);

	    paperPanel.add(vBox, BorderLayout.WEST);

	    // Grid plan: paper on row 0 across three columns, orientation at column 0 and scale at
	    // column 2 of row 1, margins on row 2, headers and footers on row 3, and the filler on row
	    // 4.
	    addToGrid(paperPanel, 0, 0, 3, 1);


	    //---------------------------------------------------------------------------------------------*
	    // orientationPanel -- (Orientation)
	    portraitButton = new JRadioButton("Portrait");
	    portraitButton.setMaximumSize(portraitButton.getPreferredSize());

	    landscapeButton = new JRadioButton("Landscape");
	    landscapeButton.setMaximumSize(landscapeButton.getPreferredSize());

	    ButtonGroup orientationGroup = new ButtonGroup();
	    orientationGroup.add(portraitButton);
	    orientationGroup.add(landscapeButton);

	    JPanel orientationPanel = new JPanel(new GridLayout(2,1,0,0));
	    orientationPanel.setBorder(new TitledBorder("Orientation"));
	    orientationPanel.add(portraitButton);
	    orientationPanel.add(landscapeButton);

	    addToGrid(orientationPanel, 0, 1, 1, 1);

	    //---------------------------------------------------------------------------------------------*
	    // scalePanel -- (Scale)
	    shrinkCheckBox = new JCheckBox("Shrink to Fit Paper Width");
	    shrinkCheckBox.setMaximumSize(shrinkCheckBox.getPreferredSize());
	    
	    scaleField = new WholeNumberJTextField(100, 3, 3);
	    scaleField.setMaximumSize(new Dimension(8, scaleField.getPreferredSize().height));
	    
	    JLabel label1 = new JLabel("  Scale: ");
	    JLabel label2 = new JLabel(" %");

	    JPanel scalePanel = new JPanel(new BorderLayout());

	    Box box1 = Box.createHorizontalBox();
	    box1.add(label1);
	    box1.add(scaleField);
	    box1.add(label2);
	    box1.add(Box.createHorizontalGlue());

	    Box box2 = Box.createHorizontalBox();
	    box2.add(shrinkCheckBox);
	    box2.add(Box.createHorizontalGlue());

	    Box vBox1 = Box.createVerticalBox();
	    vBox1.add(box1);
	    vBox1.add(box2);

	    scalePanel.add(vBox1, BorderLayout.WEST);
	    scalePanel.setBorder(new TitledBorder("Scale"));

	    addToGrid(scalePanel, 2, 1, 1, 1);

	    //---------------------------------------------------------------------------------------------*
	    // marginPanel -- (Margins)

	    marginPanel = new JPanel();
	    // The title names the current unit and is set again whenever the unit combo changes.
	    marginPanel.setBorder(new TitledBorder("Margins (" + unitNames[unitIndex][1] +")"));

	    leftMarginField = new DecimalJTextField(0.0, 6, 6);
	    leftMarginField.setMaximumSize(leftMarginField.getPreferredSize());

	    topMarginField = new DecimalJTextField(0.0, 6, 6);
	    topMarginField.setMaximumSize(topMarginField.getPreferredSize());

	    rightMarginField = new DecimalJTextField(0.0, 6, 6);
	    rightMarginField.setMaximumSize(rightMarginField.getPreferredSize());

	    bottomMarginField = new DecimalJTextField(0.0, 6, 6);
	    bottomMarginField.setMaximumSize(bottomMarginField.getPreferredSize());

	    JLabel topLabel = new JLabel("Top  ");
	    topLabel.setMaximumSize(topLabel.getPreferredSize());
	    JLabel leftLabel = new JLabel("Left  ");
	    leftLabel.setMaximumSize(leftLabel.getPreferredSize());
	    JLabel rightLabel = new JLabel("Right  ");
	    rightLabel.setMaximumSize(rightLabel.getPreferredSize());
	    JLabel bottomLabel = new JLabel("Bottom  ", SwingConstants.LEFT);
	    bottomLabel.setMaximumSize(bottomLabel.getPreferredSize());
	    
	    int vGap = 5;

	    Box box3 = Box.createVerticalBox();
	    box3.add(topLabel);
	    box3.add(Box.createVerticalStrut(vGap));
	    box3.add(leftLabel);

	    Box box4 = Box.createVerticalBox();
	    box4.add(topMarginField);
	    box4.add(Box.createVerticalStrut(vGap));
	    box4.add(leftMarginField);

	    Box box5 = Box.createVerticalBox();
	    box5.add(bottomLabel);
	    box5.add(Box.createVerticalStrut(vGap));
	    box5.add(rightLabel);

	    Box box6 = Box.createVerticalBox();
	    box6.add(bottomMarginField);
	    box6.add(Box.createVerticalStrut(vGap));
	    box6.add(rightMarginField);

	    // Top over left on the left half and bottom over right on the right half, with a 120-pixel
	    // gap between the two pairs.
	    Box box7 = Box.createHorizontalBox();
	    box7.add(box3);
	    box7.add(box4);
	    box7.add(Box.createHorizontalStrut(120));
	    box7.add(box5);
	    box7.add(box6);

	    marginPanel.add(box7, BorderLayout.CENTER);
	    addToGrid(marginPanel, 0, 2, 3, 1);


	    //---------------------------------------------------------------------------------------------*
	    // headerFooterPanel -- (Header & Footers)
	    JPanel headerFooterPanel = new JPanel(new BorderLayout());
	    headerFooterPanel.setBorder(new TitledBorder("Headers & Footers"));

	    // Each column stacks a header combo, a label and a footer combo, so the upper box in a
	    // column is the top slot and the lower one the bottom slot for that alignment.
	    topLeftBox = new JComboBox(decorationNames);
	    topLeftBox.setMaximumSize(topLeftBox.getPreferredSize());
	    topCenterBox = new JComboBox(decorationNames);
	    topCenterBox.setMaximumSize(topCenterBox.getPreferredSize());
	    topRightBox = new JComboBox(decorationNames);
	    topRightBox.setMaximumSize(topRightBox.getPreferredSize());
	    bottomLeftBox = new JComboBox(decorationNames);
	    bottomLeftBox.setMaximumSize(bottomLeftBox.getPreferredSize());
	    bottomCenterBox = new JComboBox(decorationNames);
	    bottomCenterBox.setMaximumSize(bottomCenterBox.getPreferredSize());
	    bottomRightBox = new JComboBox(decorationNames);
	    bottomRightBox.setMaximumSize(bottomRightBox.getPreferredSize());

	    // The family list comes from the running graphics environment, so the indexes stored in
	    // fontFamilyBox are only meaningful for this dialog instance.
	    fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().
		getAvailableFontFamilyNames();

	    fontFamilyBox = new JComboBox(fontFamilies);
	    fontFamilyBox.setMaximumSize(fontFamilyBox.getPreferredSize());
	    fontSizeBox = new JComboBox(fontSizes);
	    fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());

	    JLabel leftLabel2 = new JLabel("Left: ");
	    leftLabel2.setMaximumSize(leftLabel2.getPreferredSize());
	    JLabel centerLabel = new JLabel("Center: ");
	    centerLabel.setMaximumSize(centerLabel.getPreferredSize());
	    JLabel rightLabel2 = new JLabel("Right: ");
	    rightLabel2.setMaximumSize(rightLabel2.getPreferredSize());
	    JLabel fontLabel = new JLabel("   Font ");
	    fontLabel.setMaximumSize(fontLabel.getPreferredSize());

	    int vGap2 = 1;

	    Box box8 = Box.createVerticalBox();
	    box8.add(topLeftBox);
	    box8.add(Box.createVerticalStrut(vGap2));
	    box8.add(leftLabel2);
	    box8.add(Box.createVerticalStrut(vGap2));
	    box8.add(bottomLeftBox);

	    Box box9 = Box.createVerticalBox();
	    box9.add(topCenterBox);
	    box9.add(Box.createVerticalStrut(vGap2));
	    box9.add(centerLabel);
	    box9.add(Box.createVerticalStrut(vGap2));
	    box9.add(bottomCenterBox);

	    Box box10 = Box.createVerticalBox();
	    box10.add(topRightBox);
	    box10.add(Box.createVerticalStrut(vGap2));
	    box10.add(rightLabel2);
	    box10.add(Box.createVerticalStrut(vGap2));
	    box10.add(bottomRightBox);

	    Box box11 = Box.createHorizontalBox();
	    box11.add(box8);
	    box11.add(Box.createHorizontalStrut(20));
	    box11.add(box9);
	    box11.add(Box.createHorizontalStrut(20));
	    box11.add(box10);

	    Box box12 = Box.createHorizontalBox();
	    box12.add(fontLabel);
	    box12.add(Box.createHorizontalStrut(3));
	    box12.add(fontFamilyBox);
	    box12.add(Box.createHorizontalStrut(3));
	    box12.add(fontSizeBox);
	    box12.add(Box.createHorizontalGlue());

	    Box box13 = Box.createVerticalBox();
	    box13.add(box12);
	    box13.add(Box.createVerticalStrut(10));
	    box13.add(box11);
	    box13.add(Box.createVerticalStrut(5));

	    headerFooterPanel.add(box13, BorderLayout.CENTER);

	    addToGrid(headerFooterPanel, 0, 3, 3, 1);

	    //---------------------------------------------------------------------------------------------*
	    // Placeholder that takes up the remaining vertical space.
	    constraints.weighty = 1.0;
	    JPanel filler = new JPanel();
	    addToGrid(filler, 0, 4, 3, 1);

	    //---------------------------------------------------------------------------------------------*
	    // Load settings and attach appropriate listeners.
	    loadSettings();
	    rightMarginField.getDocument().addDocumentListener(this);
	    topMarginField.getDocument().addDocumentListener(this);
	    bottomMarginField.getDocument().addDocumentListener(this);
	    leftMarginField.getDocument().addDocumentListener(this);
	    scaleField.getDocument().addDocumentListener(this);

	    shrinkCheckBox.addActionListener(this);
	    paperComboBox.addActionListener(this);
	    portraitButton.addActionListener(this);
	    landscapeButton.addActionListener(this);

	    topLeftBox.addActionListener(this);
	    topCenterBox.addActionListener(this);
	    topRightBox.addActionListener(this);
	    bottomLeftBox.addActionListener(this);
	    bottomCenterBox.addActionListener(this);
	    bottomRightBox.addActionListener(this);

	    fontFamilyBox.addActionListener(this);
	    fontSizeBox.addActionListener(this);
		
	}


	// Marks the panel as changed when the text of a field changes.
	public void changedUpdate(DocumentEvent e) {}
	/**
	 * setText replaces the text by a remove followed by an insert, so refilling the margin fields
	 * after a unit switch also marks the panel changed.
	 */
	public void removeUpdate(DocumentEvent e) {
	    setHasChanged(true);
	}
	public void insertUpdate(DocumentEvent e) {
	    setHasChanged(true);
	}

	/**
	 * Loads the current settings into dialog fields.
	 */
	private void loadSettings() {

	    // Width and height are truncated to whole points for the lookup, so a width of 612.7 is
	    // matched as 612.
	    int index = StormPageFormat.findPageSize(new Dimension((int)pageFormat.getPageWidth( ), 
								  (int)pageFormat.getPageHeight( )));

	    paperComboBox.setSelectedIndex(index);
		
	    // Settings for the scale field
	    if (pageFormat.isScaleToFitEnabled()) {
		// Scale-to-fit makes the scale value unused, so the field is disabled.
		scaleField.setEnabled(false);
		// Scale-to-fit disables the scale field, and without it the field is enabled again. The
		// scale value is loaded either way.
		shrinkCheckBox.setSelected(true);
	    }
	    else {
		scaleField.setEnabled(true);
		shrinkCheckBox.setSelected(false);
	    }
	    // The factor becomes a truncated percentage: 1.257 is shown as 125 and 0.5 as 50.
	    scaleField.setValue((int)(pageFormat.getScale()*100));

	    // Settings for the Orientation buttons (1 is portrait)
	    if (pageFormat.getOrientation() == 1) {
		portraitButton.setSelected(true);
	    } else {
		landscapeButton.setSelected(true);
	    }

	    // Settings for the Margin fields
	    updateMarginFields();
		
	    // Settings for the fontFamilyBox
	    for (int i = 0; i < fontFamilies.length; i++) { 
		// The first family whose name equals the stored font's name is selected; with no match the
		// previous selection stays.
		if (fontFamilies[i].equals(pageFormat.getHeaderFooterFont().getName())) {
		    fontFamilyBox.setSelectedIndex(i);
		    break;
		}
	    }

	    // Settings for the fontSizeBox
	    for (int i = 0; i < fontSizes.length; i++) {
		// Sizes are matched as strings: a 12-point font gives "12", index 4 of fontSizes.
		if (fontSizes[i].equals(pageFormat.getHeaderFooterFont().getSize() + "")) {
		    fontSizeBox.setSelectedIndex(i);
		    break;
		}
	    }

	    // Settings for the decorationBox
	    Enumeration enumeration = pageFormat.getDecoration().elements();
	    // Each decoration selects the combo for its vertical and horizontal alignment; an unknown
	    // name maps to index 0, and slots with no decoration keep their current selection.
	    while (enumeration.hasMoreElements()) {
		Object obj = enumeration.nextElement();
		if (obj instanceof AbstractPageDecoration) {
		    AbstractPageDecoration deco = (AbstractPageDecoration)obj;
		    if (deco.getVerticalAlignment() == AbstractPageDecoration.TOP) {
			if (deco.getHorizontalAlignment() == AbstractPageDecoration.LEFT) 
			    topLeftBox.setSelectedIndex(decorationIndex(deco.getName()));
			else if (deco.getHorizontalAlignment() == AbstractPageDecoration.CENTER) 
			    topCenterBox.setSelectedIndex(decorationIndex(deco.getName()));
			else if (deco.getHorizontalAlignment() == AbstractPageDecoration.RIGHT) 
			    topRightBox.setSelectedIndex(decorationIndex(deco.getName()));
		    } 
		    else if (deco.getVerticalAlignment() == AbstractPageDecoration.BOTTOM) {
			if (deco.getHorizontalAlignment() == AbstractPageDecoration.LEFT) 
			    bottomLeftBox.setSelectedIndex(decorationIndex(deco.getName()));
			else if (deco.getHorizontalAlignment() == AbstractPageDecoration.CENTER) 
			    bottomCenterBox.setSelectedIndex(decorationIndex(deco.getName()));
			else if (deco.getHorizontalAlignment() == AbstractPageDecoration.RIGHT) 
			    bottomRightBox.setSelectedIndex(decorationIndex(deco.getName()));
		    }
		}
	    }
	}


	// finds and returns the index of the String within the decorationNames array
	private int decorationIndex(String in) {
	    // The match ignores case, and any name not found returns 0, the Blank entry.
	    int index = 0;
	    for (int i = 0; i < decorationNames.length; i++) 
		if (decorationNames[i].equalsIgnoreCase(in)) {
		    index = i;
		    break;
		}
	    return index;
	}
	

	/**
	 * Applys current settings to the pageFormat.
	 */
	private void applySettings() {

	    // Set orientation back to portrait by default
	    pageFormat.setOrientation(1);
		
	    // Set paper size.
	    int index = paperComboBox.getSelectedIndex();
	    // Orientation is set to portrait before the paper size is applied and changed to landscape
	    // only afterwards, so setPageSize always runs with orientation 1.
	    pageFormat.setPageSize(index);
		
	    if (landscapeButton.isSelected()) {
		pageFormat.setOrientation(0);
	    }

	    if (shrinkCheckBox.isSelected()) {
		pageFormat.setScaleToFitEnabled(true);
	    } 
	    else {
		pageFormat.setScaleToFitEnabled(false);
		try {
		    // The percentage text becomes a factor, so "150" sets 1.5. Unparsable text leaves the
		    // previous scale; with shrink selected the field isn't read at all.
		    double scale = Double.parseDouble(scaleField.getText());
		    pageFormat.setScale(scale/100);
		}  catch (NumberFormatException n) { }
	    }

	    // All four sides share one try, parsed left, right, top, bottom: if the right field is
	    // empty, left is already stored while right, top and bottom keep their old values.
	    try {
		if (unitIndex == 0) {
		    double left = Double.parseDouble(leftMarginField.getText());
		    pageFormat.setMargin(new PointUnit(left), AbstractPageDecoration.LEFT);
		    double right = Double.parseDouble(rightMarginField.getText());
		    pageFormat.setMargin(new PointUnit(right), AbstractPageDecoration.RIGHT);
		    double top = Double.parseDouble(topMarginField.getText());
		    pageFormat.setMargin(new PointUnit(top), AbstractPageDecoration.TOP);
		    double bottom = Double.parseDouble(bottomMarginField.getText());
		    pageFormat.setMargin(new PointUnit(bottom), AbstractPageDecoration.BOTTOM);
		} 
		else if (unitIndex == 1) {
		    double left = Double.parseDouble(leftMarginField.getText());
		    pageFormat.setMargin(new MmUnit(left), AbstractPageDecoration.LEFT);
		    double right = Double.parseDouble(rightMarginField.getText());
		    pageFormat.setMargin(new MmUnit(right), AbstractPageDecoration.RIGHT);
		    double top = Double.parseDouble(topMarginField.getText());
		    pageFormat.setMargin(new MmUnit(top), AbstractPageDecoration.TOP);
		    double bottom = Double.parseDouble(bottomMarginField.getText());
		    pageFormat.setMargin(new MmUnit(bottom), AbstractPageDecoration.BOTTOM);
		} 
		else if (unitIndex == 2) {
		    double left = Double.parseDouble(leftMarginField.getText());
		    pageFormat.setMargin(new InchUnit(left), AbstractPageDecoration.LEFT);
		    double right = Double.parseDouble(rightMarginField.getText());
		    pageFormat.setMargin(new InchUnit(right), AbstractPageDecoration.RIGHT);
		    double top = Double.parseDouble(topMarginField.getText());
		    pageFormat.setMargin(new InchUnit(top), AbstractPageDecoration.TOP);
		    double bottom = Double.parseDouble(bottomMarginField.getText());
		    pageFormat.setMargin(new InchUnit(bottom), AbstractPageDecoration.BOTTOM);
		}
	    }  catch (NumberFormatException n) { }
		
	    // Update the HeaderFooterFont settings
	    pageFormat.setHeaderFooterFont(new Font(fontFamilies[fontFamilyBox.getSelectedIndex()], Font.PLAIN,
						    Integer.parseInt(fontSizes[fontSizeBox.getSelectedIndex()])));

	    // update decoration
	    Vector decoration = pageFormat.getDecoration();
	    // remove all decorations named in decorationNames[]
	    for (int i=0; i < decoration.size(); i++) {
		// Every entry whose name matches any decorationNames entry, ignoring case, is removed; i--
		// rechecks the entry that moved into slot i. For [Title, X, URL], Title goes, X is then
		// checked at index 0 and kept, and URL goes at index 1.
		if (decoration.elementAt(i) instanceof AbstractPageDecoration) {
		    AbstractPageDecoration deco = (AbstractPageDecoration)decoration.elementAt(i);
		    for (int j = 0; j < decorationNames.length; j++) {
			if (decorationNames[j].equalsIgnoreCase(deco.getName())) {
			    decoration.removeElementAt(i);
			    i--;
			    break;
			}
		    }
		}
	    }

	    // The six slots are rebuilt from the combos after the removal above, so each slot holds at
	    // most one named decoration.
	    int topLeft = topLeftBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT, topLeft);
	    int topCenter = topCenterBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.TOP, AbstractPageDecoration.CENTER, topCenter);
	    int topRight = topRightBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.TOP, AbstractPageDecoration.RIGHT, topRight);
	    int bottomLeft = bottomLeftBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.BOTTOM, AbstractPageDecoration.LEFT, bottomLeft);
	    int bottomCenter = bottomCenterBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.BOTTOM, AbstractPageDecoration.CENTER, bottomCenter);
	    int bottomRight = bottomRightBox.getSelectedIndex();
	    addDecoration(AbstractPageDecoration.BOTTOM, AbstractPageDecoration.RIGHT, bottomRight);
	    
	}


	// Adds decoration to the pageFormat
	private void addDecoration(int vertical, int horizontal, int selection) {
	    // Selection 0 (Blank) adds nothing; 1 to 4 match decorationNames, and each object is
	    // created with that array's String so refreshPageDecoration's identity check can find it.
	    if (selection == 1) {
		StringPageDecoration title = new StringPageDecoration(decorationNames[1], 
								      documentTitle(targetViewport), 
								      vertical, horizontal);
		pageFormat.addDecoration(title);
	    }
	    else if (selection == 2) {
		// The URL comes from the source viewport, while the title above comes from the target
		// viewport found in the constructor.
		StringPageDecoration url = new StringPageDecoration(decorationNames[2], 
								    sourceViewport.getLocation(), 
								    vertical, horizontal);
		pageFormat.addDecoration(url);
	    }
	    else if (selection == 3) {
		// The date text is fixed when settings are applied; refreshPageDecoration can later
		// replace it with the current time.
		SimpleDateFormat formatter = new SimpleDateFormat ("EEE, d MMM yyyy hh:mm:ss a", locale);
		Date currentTime = new Date();
		String dateString = formatter.format(currentTime);
		StringPageDecoration date = new StringPageDecoration(decorationNames[3], 
								     dateString, 
								     vertical, horizontal);
		pageFormat.addDecoration(date);
	    }
	    else if (selection == 4) {
		PageNumberPageDecoration page = new PageNumberPageDecoration(decorationNames[4], 
									     vertical, horizontal);	    
		pageFormat.addDecoration(page);
	    }
	}


	/**
	 * Save the changes to the page setup.
	 */
	public boolean save() {
	    // Writes the fields into the shared pageFormat and clears the changed flag; the false
	    // result is passed back to the dialog as is.
	    applySettings();
	    setHasChanged(false);
	    return false;
	}


	/**
	 * Cancel the changes to the page setup.
	 */
	public boolean cancel() {
	    // Cancel only reloads the fields from pageFormat; nothing in the format is changed.
	    loadSettings();
	    return false;
	}


	//-----------------------------   ActionListener methods   -----------------------------*/
	public void actionPerformed(ActionEvent evt) {
	    // The shrink box also enables or disables the scale field to match its state; every other
	    // registered source only marks the panel changed.
	    if (evt.getSource() == shrinkCheckBox) {
		if (shrinkCheckBox.isSelected()) {
		    scaleField.setEnabled(false); 
		    setHasChanged(true);
		}  
		else {
		    scaleField.setEnabled(true);
		    setHasChanged(true);
		}
	    } 
	    else {
		setHasChanged(true);
	    }
	}


	/**
	 * Overwrites the position and span of the shared constraints and keeps whatever fill, weights
	 * and insets were set before.
	 */
	private void addToGrid(Component comp, int x, int y, int w, int h) {
	    constraints.gridx = x;
	    constraints.gridy = y;
	    constraints.gridwidth = w;
	    constraints.gridheight = h;
	    add(comp, constraints);
	}


    } // END PageSettingsPanel



    /**
     * AdvancedPageSettingsPanel represents the second of two panels found in the Modal Page
     * Settings Dialog box.
     */
    public class AdvancedPageSettingsPanel extends AbstractJSettingsDialogPanel {

	// Contraint object for GridBagLayout
	private GridBagConstraints constraints;

	// Print background check box.
	private JCheckBox backgroundCheckBox;

	// Units combo menu
	private JComboBox unitComboBox;

	// Wrapping radio buttons
	private JRadioButton noWrapButton;
	private JRadioButton wrapButton;

	// Smart page breaks check box
	private JCheckBox smartPagingCheckBox;

	// Frame radio buttons
	private JRadioButton allFramesButton;
	private JRadioButton layoutFramesButton;


	// Constructs a new AdvancedPageSettingsPanel with a caption of "Advanced".
	public AdvancedPageSettingsPanel(AbstractJSettingsDialog parent) {
	    super("Advanced", parent);
	    initLayout();
	}


	/**
	 * Nest all the elements of the Panel using Swing's layout methods.
	 */
	private void initLayout() {

	    // The same reused-constraints scheme as the settings panel, here with one column.
	    GridBagLayout layout = new GridBagLayout(); 
	    constraints = new GridBagConstraints();
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0;
	    constraints.insets = new Insets(2, 2, 2, 2);
	    setLayout(layout);

	    //---------------------------------------------------------------------------------------------*
	    // backgroundPanel -- (Background)
	    backgroundCheckBox = new JCheckBox("Print Background (colors & images)");
	    backgroundCheckBox.setMaximumSize(backgroundCheckBox.getPreferredSize());

	    unitComboBox = new JComboBox();
	    for (int i=0; i<unitNames.length; i++) {
		unitComboBox.addItem(unitNames[i][1]);
	    }
	    // Registered before getPreferenceElements runs, so loading the stored unit already
	    // switches unitIndex, the margin fields and the margin title.
	    unitComboBox.addActionListener(this);
	    unitComboBox.setMaximumSize(unitComboBox.getPreferredSize());

	    JComponent l = new JLabel(" Units: ");
	    l.setMaximumSize(l.getPreferredSize());

	    JPanel backgroundPanel = new JPanel(new BorderLayout());
	    backgroundPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    backgroundPanel.setBorder(new TitledBorder("Options"));

	    Box backgroundBox = Box.createHorizontalBox();
	    backgroundBox.add(backgroundCheckBox);

	    Box bBox = Box.createHorizontalBox();
	    bBox.add(l);
	    bBox.add(Box.createHorizontalStrut(10));
	    bBox.add(unitComboBox);
	    bBox.add(Box.createHorizontalGlue());

	    Box background = Box.createVerticalBox();
	    background.add(backgroundBox);
	    background.add(bBox);

	    backgroundPanel.add(background, BorderLayout.WEST);

	    // Options go on row 0, paging on row 2, frames on row 3 and the filler on row 4.
	    addToLayout(backgroundPanel, 0, 0, 1, 1);

	    //---------------------------------------------------------------------------------------------*
	    // wrapPanel -- (Wrapping)
	    noWrapButton = new JRadioButton("No Wrap");
	    wrapButton = new JRadioButton("Wrap at Word Breaks");
	    noWrapButton.addActionListener(this);
	    wrapButton.addActionListener(this);

	    ButtonGroup pButtonGroup = new ButtonGroup();
	    pButtonGroup.add(noWrapButton);
	    pButtonGroup.add(wrapButton);

	    JPanel wrapPanel = new JPanel(new GridLayout(2,1,0,0));
	    wrapPanel.setBorder(new TitledBorder("Text Wrapping"));
	    wrapPanel.add(noWrapButton);
	    wrapPanel.add(wrapButton);

	    // pagingPanel -- (Smart Paging)
	    smartPagingCheckBox = new JCheckBox("Use Smart Page Breaks");
	    // The tooltip text states what this option is for.
	    smartPagingCheckBox.setToolTipText("Find page breaks that do not break up the flow of the document.");

	    JPanel pagingPanel = new JPanel(new GridLayout(1,1,0,0));
	    pagingPanel.setBorder(new TitledBorder("HTML Paging"));
	    pagingPanel.add(smartPagingCheckBox);
	    addToLayout(pagingPanel, 0, 2, 1, 1);

	    //---------------------------------------------------------------------------------------------*
	    // framesPanel -- (Frames)
	    allFramesButton = new JRadioButton("All frames individually");
	    allFramesButton.setMaximumSize(allFramesButton.getPreferredSize());

	    layoutFramesButton = new JRadioButton("As laid out on screen");
	    layoutFramesButton.setMaximumSize(layoutFramesButton.getPreferredSize());

	    ButtonGroup fButtonGroup = new ButtonGroup();
	    fButtonGroup.add(allFramesButton);
	    fButtonGroup.add(layoutFramesButton);

	    JPanel framesPanel = new JPanel(new BorderLayout());
	    framesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    framesPanel.setBorder(new TitledBorder("   Frames "));

	    // --------------
	    Box frameBox1 = Box.createHorizontalBox();
	    frameBox1.add(allFramesButton);
	    frameBox1.add(Box.createHorizontalGlue());

	    // --------------
	    Box frameBox2 = Box.createHorizontalBox();
	    frameBox2.add(layoutFramesButton);
	    frameBox2.add(Box.createHorizontalGlue());

	    // --------------
	    Box frameBox3 = Box.createVerticalBox();
	    // The "as laid out" choice is stacked above "all frames individually".
	    frameBox3.add(frameBox2);
	    frameBox3.add(frameBox1);
	    
	    framesPanel.add(frameBox3, BorderLayout.WEST);

	    addToLayout(framesPanel, 0, 3, 1, 1);
		
	    //---------------------------------------------------------------------------------------------*
	    // Placeholder that takes up the remaining vertical space.
	    JPanel filler = new JPanel();
	    // Set before adding the last cell, so only the filler stretches vertically.
	    constraints.weighty = 1.0;
	    addToLayout(filler, 0, 4, 1, 1);


	    //---------------------------------------------------------------------------------------------*
	    // Load settings and attach appropriate listeners.
	    getPreferenceElements();
	    backgroundCheckBox.addActionListener(this);
	    unitComboBox.addActionListener(this);
	    smartPagingCheckBox.addActionListener(this);
	    allFramesButton.addActionListener(this);
	    layoutFramesButton.addActionListener(this);
		
	}


	/**
	 * Shows the current page format values in the dialog. 
	 * Transitions from the logical values to their graphical representations.
	 */
	public void getPreferenceElements() {
	    if (pageFormat.isBackgroundVisible()) {
		backgroundCheckBox.setSelected(true);
	    }
	    else { 
		backgroundCheckBox.setSelected(false);
	    }
	    // The stored unit is an index into unitNames; selecting it fires the combo's action event,
	    // which updates the shared unitIndex and re-renders the margins.
	    unitComboBox.setSelectedIndex(pageFormat.getPageSetupDialogUnit());

	    if (pageFormat.isTextWrappingEnabled()) {
		wrapButton.setSelected(true);
	    }
	    else {
		noWrapButton.setSelected(true);
	    }
	    if (pageFormat.isHtmlSmartPagingEnabled()) {
		smartPagingCheckBox.setSelected(true);
	    }
	    else {
		smartPagingCheckBox.setSelected(false);
	    }
	    // Frame choices are enabled only when the root viewport has at least one descendant
	    // viewport, that is, when the collected list has more than one entry.
	    if (viewports.size() > 1){
		allFramesButton.setEnabled(true);
		layoutFramesButton.setEnabled(true);
	    }
	    else {
		allFramesButton.setEnabled(false);
		layoutFramesButton.setEnabled(false);
	    }
	    // frame print format: 3 as laid out on screen, 1 all frames individually
	    if (pageFormat.getFramePrintFormat() == 3) {
		// A frame print format other than 3 or 1 leaves both buttons as they were.
		layoutFramesButton.setSelected(true);
	    }
	    else if (pageFormat.getFramePrintFormat() == 1) {
		allFramesButton.setSelected(true);
	    }
	}


	/**
	 * Updates the current logical values based on selected values from the dialog.
	 */
	public synchronized void setPreferenceElements() {
	    // BACKGROUND
	    if (backgroundCheckBox.isSelected()) 
		pageFormat.setBackgroundVisible(true);
	    else
		pageFormat.setBackgroundVisible(false);
	    // FRAMES
	    if (layoutFramesButton.isSelected()) 
		pageFormat.setFramePrintFormat(3);
	    else
		pageFormat.setFramePrintFormat(1);

	    // UNITS
	    pageFormat.setPageSetupDialogUnit(unitComboBox.getSelectedIndex());

	    // SMART PAGING
	    if (smartPagingCheckBox.isSelected()) 
		pageFormat.setHtmlSmartPaging(true);
	    else
		pageFormat.setHtmlSmartPaging(false);
	}


	// Save the changes to the page setup.
	public boolean save() {
	    // Writes background, frames, units and smart paging; if the layout button is not selected,
	    // the frame format becomes 1, even when neither button is selected.
	    setPreferenceElements();
	    setHasChanged(false);
	    return false;
	}


	// Cancel the changes to the page setup.
	public boolean cancel() {
	    // Reloads from pageFormat; because the unit combo is selected again, its listener also
	    // restores unitIndex and the margin display to the stored unit.
	    getPreferenceElements();
	    return false;
	}


	//-----------------------------   ActionListener methods   -----------------------------*/
	public void actionPerformed(ActionEvent evt) {
	    if (evt.getSource() == unitComboBox) {
		// The unit choice takes effect at once in the settings panel: its fields are rebuilt from
		// the margins stored in pageFormat, and applySettings then parses them with the class for
		// this index.
		unitIndex = unitComboBox.getSelectedIndex();
		updateMarginFields();
		marginPanel.setBorder(new TitledBorder("Margins (" + unitNames[unitIndex][1] +")"));
		setHasChanged(true);
	    }
	    else {
		setHasChanged(true);
	    }
	}


	// ----------------------------------------------------------------------------------------------------*
	// Private convenience Method
	private void addToLayout(Component comp, int x, int y, int w, int h) {
	    // Like addToGrid, this overwrites the shared constraints' position and span and keeps the
	    // weights already set.
	    constraints.gridx = x;
	    constraints.gridy = y;
	    constraints.gridwidth = w;
	    constraints.gridheight = h;
	    add(comp, constraints);
	}


    } // END AdvancedPageSettingsPanel

}
