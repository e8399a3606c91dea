package ice.ri.common.dialog.swing;

import ice.ri.common.dialog.SettingsDialogPanelGroup;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JTreeSettingsDialog extends  AbstractJSettingsDialog
	implements TreeSelectionListener {


/**
 * Creates the data model, scroll-able JTree and the supporting panel
 * where the other settings panels are added.
 * @param f the frame where this dialog appeared
 * @param title the dialog title 
 * @param width the dialog width
 * @param height the dialog height
 */
	public JTreeSettingsDialog(JFrame f,String title,int width,
					  int height){

		super(f,title,width,height);
			
		cardPanel = new JPanel(cardLayout);
		treeScrollPane= new JScrollPane();
		rootNode= new DefaultMutableTreeNode("Settings",true);
		treeModel= new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);


	}//end constructor
/**
 * must be called after the constructor. Packs all the visual components
 * and arranges the "OK", "Cancel" and, for display type 1, "Apply"
 * buttons at the bottom.
 */
	public void setGui(){

		cardPanel.setBorder( new EmptyBorder(new Insets(0,4,0,4))); 
		getContentPane().add(cardPanel,BorderLayout.CENTER);
		treeScrollPane.setPreferredSize(new Dimension(160,320));
		treeScrollPane.setBorder(new CompoundBorder(
							new EmptyBorder(new Insets(5,5,2,5)),
							new EtchedBorder()));
		// Single selection, so each selection event names one card to show.
		tree.getSelectionModel().
						setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		tree.addTreeSelectionListener(this);
        // Modify renderer so no leaf icons are shown.
		DefaultTreeCellRenderer renderer=new DefaultTreeCellRenderer();
        renderer.setLeafIcon(new ImageIcon(""));
        renderer.setOpenIcon(new ImageIcon(""));
        renderer.setClosedIcon(new ImageIcon(""));
		tree.setCellRenderer(renderer);
		
		treeScrollPane.getViewport().add(tree);
		getContentPane().add(treeScrollPane,BorderLayout.WEST);

		GridBagLayout gbl =new GridBagLayout();
		// One constraints object is reused for every button. GridBagLayout copies it on add, so
		// later changes to gridx and gridy do not move earlier buttons.
		constraints=new GridBagConstraints() ;
		buttonPanel=new JPanel(gbl,true);
		constraints.insets=new Insets(5,5,5,5);
		addButton(okButton,1,1);
		addButton(cancelButton,2,1);

		if(displayType==OK_CANCEL_APPLY) addButton(applyButton,3,1);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);



		}//end method
/**
 * modify the width and the height of the tree pane.
 *
 * @param width the new width
 * @param height the new height
 */
 public void setTreePaneSize(int width,int height){

	treeScrollPane.setPreferredSize(new Dimension(width,height));
	}



/**
 * shows/hides the root handles of the tree. 
 * @param val true to show the root handles, false to hide it. 
 */
 public void showTreeRoot(boolean val){
	tree.setShowsRootHandles(val);

	}

	private DefaultMutableTreeNode addNode(DefaultMutableTreeNode parent, 
									Object childVal, boolean shouldBeVisible) 
		{
	    DefaultMutableTreeNode child =new DefaultMutableTreeNode(childVal);
	    // Appending at getChildCount() keeps tree order equal to the order of add() calls. Going
	    // through the model refreshes the shown tree.
	    treeModel.insertNodeInto(child, parent, parent.getChildCount());
	    if (shouldBeVisible)
		tree.scrollPathToVisible(new TreePath(child.getPath()));
	    return child;
		}//end method


    public void valueChanged(TreeSelectionEvent e) {
        String str = e.getPath().getLastPathComponent().toString();
	// The node's toString() is used as the card name, so each panel's toString() must match the
	// getName() it was added under. A name with no card, such as a group or the root, leaves the
	// current card shown.
	if(str!=null)cardLayout.show(cardPanel,str);
	}


	public void add(AbstractJSettingsDialogPanel panel) {
		super.add(panel);
		// The card name is the panel's name. CardLayout shows the first card added until a node is
		// selected.
		cardPanel.add(panel,panel.getName());
		addNode(rootNode,panel, true);
		}

	public void add(SettingsDialogPanelGroup group) {
		super.add(group);
		// The group's panels become children of the group's node, not of the dialog root.
		DefaultMutableTreeNode groupNode=addNode(rootNode,group, true);
		Enumeration e=group.getPanels().elements();
		AbstractJSettingsDialogPanel panel;
		while(e.hasMoreElements()){
			// Every element of the group must be an AbstractJSettingsDialogPanel, or this cast
			// fails.
			panel=(AbstractJSettingsDialogPanel)e.nextElement();
			cardPanel.add(panel,panel.getName());
			addNode(groupNode,panel, true);
		}
	}



	private void addButton(Component c,int x,int y) {
		constraints.gridx=x;
		constraints.gridy=y;
		buttonPanel.add(c,constraints) ;
	}


	private JPanel cardPanel; //The panels' cards
	private CardLayout cardLayout=new CardLayout();
	
	private DefaultMutableTreeNode rootNode;
	private JTree tree; //The tree used to select the panel.
	private JScrollPane treeScrollPane;				

	private DefaultTreeModel treeModel;			

	private GridBagConstraints constraints;
	private JPanel buttonPanel;
}
