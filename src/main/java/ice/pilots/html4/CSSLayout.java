/*
 * Turns the DOM document into a tree of CSS boxes, lays that tree out, paints it and maps pointer,
 * focus and keyboard events back to DOM nodes. Document events registered in the constructor
 * either patch styles in place or call doc.mutate(). validateLayout and refresh compare the
 * document's mutation count with the count the boxes were built from, and post a RefreshEvent when
 * they differ. doLayout rebuilds the boxes when the counts differ, then lays out topBox with a
 * FloatManager and places fixed and positioned boxes. Box state is read and written under
 * layoutLock. A character, word and sentence cursor (viewPosition) gives indexed text access to
 * the laid-out document.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JavaVersion;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class CSSLayout implements EventListener
{
	/**
	 * When this system property is true, rebuildBoxes calls System.gc() twice right after creating
	 * the top box and before building its children.
	 */
	static final boolean forceGC = Defs.sysPropertyBoolean("ice.browser.forcegc");

    int[] breaks = new int[1000];
    /**
     * Apart from PSEUDO_NONE each flag is a distinct power of two, so several can share one byte.
     * PSEUDO_HOVER is also passed as the slot index to getDynamicStyle.
     */
    static final byte PSEUDO_NONE = 0;
    static final byte PSEUDO_HOVER  = 1;
    static final byte PSEUDO_ACTIVE = 2;

    static final byte PSEUDO_FOCUS  = 4;
    static final byte PSEUDO_BEFORE = 8;
    static final byte PSEUDO_AFTER  = 16;

	/**
	 * Monitor returned by getLock. It is held while the box tree, ref table, painters and hover
	 * state are rebuilt, while the boxes are painted, and during reference lookups.
	 */
	private Object layoutLock = new Object();
	StormData sdata;
	protected CSSBox topBox = null;
	DDocument doc;
	protected CSSMatcher matcher;
	DocPaneXml docPane;
	TheView theView;
    protected boolean inPrintMode = false;
    OutlinePainter outlinePainter = new OutlinePainter();

	/**
	 * Document mutation count that the current box tree was built from. rebuildBoxes sets it and
	 * clear resets it to 0. The layout counts as stale while it differs from doc.getMutation().
	 */
	int mutation = 0;
	/**
	 * Set when a RefreshEvent is posted and cleared by eventThreadRevalidate. While it is set,
	 * further refresh calls post nothing until maxRefreshDelay has passed.
	 */
	private boolean refreshPending = false;
	boolean hasBeenPurged = false;
    /**
     * setLayoutZoom limits this to 1..4096. It is passed to CSSLookup.apply and to new CSSAttribs
     * whenever styles are computed here.
     */
    int zoom = 256;
    boolean doImageAnimation = true;

	/**
	 * Maps a DOM node to an array of CSSAttribs indexed by dynamic style type. getDynamicStyle
	 * reads it, applyDeclarations updates every entry of a node's array, and rebuildBoxes empties
	 * it.
	 */
	Hashtable dynamicStyles = new Hashtable();

    /**
     * resetCounters stores its tags in pendingCounterTags. buildChildren takes them right after
     * the child's box is created and removes those counters once that child's subtree is built, so
     * a reset only lasts for that subtree.
     */
    private CSSCounters counters = new CSSCounters();
    private Vector pendingCounterTags = null;

	//
	//   Holds the last box that was encountered during
	//   the build phase. Any new boxes will be added as children
	//   to this "most recent" box.
	//
	private CSSBox lastBox;

	//   Special boxes that must be added when (before|after) pseudo-
	//   elements are encountered during box building.
	CSSBox pseudoBefore = null;
	CSSBox pseudoAfter = null;

    //
    //   Maps a containing box to its substitute box.
    //   Cleared after each build.
    //
    Hashtable substBoxes = new Hashtable();

	/**
	 * Holds the floated boxes the FloatManager gathered during the last layout. paint draws them
	 * around topBox by z-index order, and getBoxAt and findCSSBox search them.
	 */
	private FloatPainter floatPainter = new FloatPainter();
    private FixedPainter fixedPainter = new FixedPainter();

    /**
     * Relative and absolute boxes registered through addRelativeBox and addAbsoluteBox. doLayout
     * lays them out after topBox, and paint draws them after the floats.
     */
    BoxList boxList = new BoxList();
    /**
     * Maps lower-cased anchor names and ids to elements. createBox fills it. Every lookup also
     * lower-cases its key, so references match regardless of case.
     */
    private Hashtable refTable = new Hashtable();
    /**
     * Reference to scroll to once it resolves. postLayout retries after each layout until
     * getRefPos returns a position, then clears it.
     */
    private String waitForRef = null;
    /**
     * Scroll target passed to docPane.setScrollPosition by postLayout once either value is
     * positive; both are then reset to zero so they apply only once.
     */
    private int presetWordIndex;
    private int presetScrollPos;

	/**
	 * Box of the element that currently has focus. It is set and cleared by the focus branches of
	 * handleEvent(Event), and dispatchUIEvent uses its node as the target of keyboard-type events.
	 */
	CSSBox focusedBox = null;
	private FocusManager focusManager = null;
	private boolean hasFixedBackground = false;
	DRange selection;
	boolean somethingSelected;

	/**
	 * True until a rebuild completes. doLayout skips clear(false) while it is true, so the first
	 * build has no old tree to dispose; clear sets it again.
	 */
	private boolean initialBuildPending = true;

    int maxOutlineWidth = 0;
private int lowMemCounter = 0;

	/**
	 * createBox loads background images only while this is true.
	 */
	private boolean printBack = true;

    /**
     * Filled by getBoxAt with the point of the last hover hit. Dispatched pointer events get their
     * position replaced by this point.
     */
    private Point hitPoint = new Point();
	private CSSBox hoverBox;
	private CSSBox activeBox;

	private DNode hoverNode;
	private DNode activeNode;

	/**
	 * Presses less than 400 ms apart raise clickCount; it is stored in event.detail. A change of
	 * hover target or a type 7 event resets it to 0.
	 */
	private long lastClickTime;
	private int clickCount;

	/**
	 * -1 means no pointer position is recorded. The hover methods store the last position and
	 * scroll offsets so doLayout can recompute the hover box after a rebuild; handleMouseOut
	 * resets it to -1.
	 */
	private int hitX = -1;
	private int hitY;
	private int hitScrollX;
	private int hitScrollY;

	private Rectangle scratchRect = new Rectangle();
	private int selectionTop;
	private int selectionBottom;
	/**
	 * Set by checkDocumentFocusOutline before each layout; a null color turns off the frame that
	 * paint draws when the frame has focus.
	 */
	private Color outlineColor;
	private int outlineWidth;

	/**
	 * Start point kept for drags that begin outside text. setSelection sets it from the first end
	 * point that lands on text, and clearSelection resets it.
	 */
	private DNode selectionAnchor = null;
	private int selectionAnchorOffset = 0;

	private long lastRefreshTime = 0;

	/**
	 * maxRefreshDelay is compared with System.currentTimeMillis differences, so it is in
	 * milliseconds. minRefreshDelay is the delay given to postToEventThread for every posted
	 * refresh.
	 */
	final long minRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.refreshDelay", 50);
	final long maxRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.maxRefreshDelay", 500);

	/**
	 * Incremented on every doLayout. dispatchToNode compares it before and after dispatch to
	 * detect a layout that ran during event handling.
	 */
	private int layoutCount = 0;

    /**
     * Built once by the static initializer. When cssHints is non-null, paint calls
     * Graphics2D.addRenderingHints through the stored Method.
     */
    private static Object cssHints;
    private static Method addRenderingHints;
    /**
     * Optional render tree dialog found by reflection. doLayout shows each new topBox in it and
     * drops it to null after the first failed call.
     */
    private static Object treeViewer;
    private static Method showTreeMethod;

	Rectangle imageablePrintArea = null;

	/**
	 * viewPosition is the cursor that getText moves when changePosition is true. disposePosition
	 * is passed instead when the read must leave that cursor alone.
	 */
	private AccessPosition viewPosition;
	private AccessPosition disposePosition;

	/**
	 * Set by the first type 13 event, which then mutates and validates the document; further type
	 * 13 events do nothing until a type 14 event clears the flag.
	 */
	private boolean do_clear = false;

    static
    {
		//  Optional rendering hints and render tree viewer, looked up by reflection
		if(JavaVersion.isV12orGreater())
		{
			// Graphics2D and RenderingHints exist only from Java 1.2, so both reflective lookups
			// run only there; otherwise both fields stay null and the features are skipped.
			cssHints = buildRenderingHints();
			treeViewer = findRenderTreeInstance();
		}
	}

    /**
     * The layout registers itself as a capturing listener, since the third argument is useCapture,
     * for nine event types. handleEvent(Event) then branches on each event's numeric type id.
     */
    CSSLayout(StormData sdata, DDocument doc, CSSMatcher matcher)
    {
		this.sdata = sdata;
		this.doc = doc;
		this.matcher = matcher;
		theView = new TheView(doc, this);
		selection = doc.getSelection();

		this.viewPosition = new AccessPosition();
		this.disposePosition = new AccessPosition();

		doc.addEventListener("load", this, true);
		doc.addEventListener("unload", this, true);
		doc.addEventListener("focus", this, true);
		doc.addEventListener("blur", this, true);
		doc.addEventListener("CSSModified", this, true);
		doc.addEventListener("DOMAttrModified", this, true);
		doc.addEventListener("DOMNodeInserted", this, true);
		doc.addEventListener("DOMNodeRemoved", this, true);
		doc.addEventListener("DOMSubtreeModified", this, true);
    }

	final ObjectPool getObjectPool()
	{
		// The pool belongs to the pilot that owns the document; rebuildBoxes uses it to create
		// painters for embedded objects and iframes.
		return(doc.pilot.objectPool);
	}

	Object getLock()
	{
		return(layoutLock);
	}

	boolean refExists(String ref)
	{
		synchronized(getLock())
		{
			return(refTable.get(ref.toLowerCase()) != null);
		}
	}

	/**
	 * Returns the absolute y of the box that renders the referenced node. It returns -1 when the
	 * reference is unknown or the node has no box yet, and postLayout takes -1 to mean keep
	 * waiting.
	 */
	int getRefPos(String ref)
	{
		synchronized(getLock())
		{
			DNode node = (DNode) refTable.get(ref.toLowerCase());
			if (node != null)
			{
				CSSBox box = findCSSBox(node);
				if (box != null)
				{
					Point p = new Point();
					box.findAbsolutePosition(p);
					return(p.y);
				}
			}
		}
		return(-1);
	}

	DNode getRefNode(String ref)
	{
		synchronized(getLock())
		{
			return((DNode) refTable.get(ref.toLowerCase()));
		}
	}

	void setWaitForRef(String waitForRef)
	{
		this.waitForRef = waitForRef;
	}

    void setPresetScrollPos(int presetScrollPos)
    {
        this.presetScrollPos = presetScrollPos;
    }

    void setPresetScrollPosition(int presetWordIndex, int presetScrollPos)
    {
        this.presetWordIndex = presetWordIndex;
        this.presetScrollPos = presetScrollPos;
    }

    /**
     * Values outside 1..4096 are ignored. Otherwise the document is mutated, because the zoom is
     * applied when styles are computed, so the boxes must be rebuilt before the new zoom shows.
     */
    void setLayoutZoom(int zoomVal)
    {
		if (zoomVal < 1 || zoomVal > 4096)
		{
			return;
		}
		zoom = zoomVal;
		doc.mutate();
		validateLayout();
    }

    int getLayoutZoom()
    {
		return(zoom);
    }

	void clear()
	{
		clear(true);
	}

	/**
	 * Resets the layout to its unbuilt state. Setting mutation to 0 makes the layout stale for any
	 * document count other than 0. doLayout passes false, so a rebuild keeps the pane's own state
	 * and only this object's state is reset.
	 */
	private void clear(boolean doDocClear)
	{
		mutation = 0;
		hasBeenPurged = true;
		refreshPending = false;

		if ((docPane != null) && doDocClear)
		{
			docPane.do_clear();
		}

		// A fresh view replaces the old one outside the lock, before box state is reset.
		theView = new TheView(doc, this);

		synchronized(getLock())
		{
			activeBox = null;
			hoverBox = null;

			activeNode = null;
			hoverNode = null;

			selection.empty();

			dynamicStyles = new Hashtable();
			refTable = new Hashtable();

			counters.clear();

			// Disposing the old top box and nulling lastBox means the next build starts from an
			// empty tree.
			if (topBox != null)
			{
				topBox.dispose();
				topBox = null;
			}
			lastBox = null;

			focusedBox = null;

			floatPainter.clear();
            fixedPainter.clear();
            boxList.clear();

			if (focusManager != null)
			{
				focusManager.clearElements();
			}
			hasFixedBackground = false;

            outlinePainter.clear();
			initialBuildPending = true;
		}
	}

	/**
	 * Without a pane there is nothing to lay out, so the layout reports valid and validateLayout
	 * does nothing.
	 */
	boolean isLayoutValid()
	{
		if (docPane == null)
		{
			return true;
		}

		//
		//   A top box with zero minimum width still needs layout.
		//
		if (topBox != null && topBox.minWidth == 0)
		{
			return false;
		}

		return(doc.getMutation() == mutation);
	}

	/**
	 * A stale layout schedules an asynchronous refresh; an up-to-date layout only needs a repaint.
	 */
	void validateLayout()
	{
		if (docPane == null)
		{
			return;
		}
		if (doc.getMutation() != mutation)
		{
			refresh();
		}
		else
		{
			docPane.reqRepaint();
		}
	}

	int getWidth()
	{
		return((topBox != null) ? topBox.width : 0);
	}

	int getHeight()
	{
		return((topBox != null) ? topBox.height : 0);
	}

	boolean containsFixedBoxes()
	{
		// True when fixed boxes were placed or createBox saw a background with bit 4 of
		// background_params set.
		return((fixedPainter != null) ? (!fixedPainter.isEmpty() || hasFixedBackground) : false);
	}

	/* paints everything except fixed positioned boxes */
	void paint(Graphics gr)
	{
        // The outline painter is emptied before each paint and drawn last, above all boxes.
        outlinePainter.clear();
        if (cssHints != null)
        {
    		try
    		{
				// The hints are added through reflection; a failure is only logged, and painting
				// goes on without them.
				addRenderingHints.invoke(gr, new Object[] { cssHints });
    		}
    		catch (Exception e)
    		{
    			if (Debug.ex)
    			{
    				Debug.ex(e);
    			}
    		}
        }

		synchronized(getLock())
		{
			if (topBox != null)
			{
				// Paint order, lowest first: top box background over the clip, floats with
				// negative z-index, normal flow, floats with positive z-index, positioned boxes,
				// outlines. Fixed boxes are drawn separately by paintFixed.
				topBox.paintBackground(gr, gr.getClipBounds(), 0, 0, getWidth(), getHeight(), 0);
				floatPainter.paintNegativeZ_Indices(gr);
				topBox.paint(gr);
				floatPainter.paintPositiveZ_Indices(gr);
                boxList.paint(gr);
                outlinePainter.paint(gr);
			}
		}

		// Draws outlineWidth nested rectangles, each inset one pixel more. With width 2 on a 100
		// by 50 layout the calls are drawRect(0,0,99,49) and drawRect(1,1,97,47).
		if (outlineColor != null && getFocusManager().isFrameFocused())
		{
			gr.setColor(outlineColor);
			for (int i = 0; i < outlineWidth; i++)
			{
				gr.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
			}
		}
    }

	/**
	 * Fixed boxes are kept out of paint and drawn by this separate call, negative z-index first.
	 */
	void paintFixed(Graphics gr)
	{
		/* paint fixed positioned */
		if (fixedPainter != null)
		{
			fixedPainter.paintNegativeZ_Indices(gr);
			fixedPainter.paintPositiveZ_Indices(gr);
		}
	}

	void layout(int w, int h)
	{
		doLayout(w, h);
    }

	/**
	 * Full layout pass. It rebuilds the box tree when the document changed, lays topBox out at
	 * width w, places floats, fixed and positioned boxes, restores focus and hover, and marks the
	 * text cursor counts for review.
	 */
	private void doLayout(int w, int h)
	{
		layoutCount++;
		checkDocumentFocusOutline();

		if (docPane != null)
		{
			docPane.setCursor(Cursor.DEFAULT_CURSOR);
		}

		doc.notifyLayoutBegin();

		DNode focusedElement = null;
		// The focused element is captured before clear(false) and the rebuild wipe focus state, so
		// it can be focused again after layout.
		if (mutation != doc.getMutation())
		{
			if (focusManager != null)
			{
				focusedElement = focusManager.getFocusedElement();
			}

			if (!initialBuildPending)
			{
				clear(false);
			}
			rebuildBoxes();
		}

		synchronized(getLock())
		{
			floatPainter.clear();
			// Without a root element there is nothing to lay out, but layout begin and end are
			// still reported in pairs.
			if (topBox == null)
			{
				doc.notifyLayoutEnd();
				return;
			}

			// Minimum and maximum widths are computed first because the layout of topBox depends
			// on them.
			topBox.calcMinMaxWidths();
			topBox.ox = 0;
			topBox.oy = 0;
			int width = w;
			topBox.width = width;

			// The float manager spans the full width; floats it collects during layout are handed
			// to floatPainter.
			FloatManager fm = new FloatManager(0, width);
            topBox.layout(width, h, fm);
            // Adding fm.skipTill(width) lets floats that reach below the last flow content extend
            // the document height.
            topBox.height += fm.skipTill(width);
            CSSBox floaters = fm.getFirstFloater();
            if (floaters != null)
            {
	            floatPainter.add(floaters);
            }

            fixedPainter.layout(w, h);
            boxList.layout(topBox);

			// Keeps the document at least as wide as its minimum width. For w = 300 and minWidth =
			// 420, topBox.width becomes 420.
			if (width < topBox.minWidth && topBox.width < topBox.minWidth)
			{
				topBox.width = topBox.minWidth;
			}
		}

		if (focusManager != null)
		{
			focusManager.layoutComplete();
			if (focusedElement != null)
			{
				focusManager.setFocusedBox(focusedElement);
			}
		}

		doc.notifyLayoutEnd();

		/*
		** re-evaluate the hover target at the last pointer position
		*/
		if (hitX != -1 && hoverBox == null)
		{
			// A rebuild nulls hoverBox. If a pointer position is recorded, hover is recomputed
			// there with fire false, so styles and cursor update without dispatching an event.
			updateHover(null, hitX, hitY, hitScrollX, hitScrollY, false);
		}


		//  Reflection call:
		//    RenderTreeDialog.getInstance().showTree(topBox);
		if (treeViewer != null)
		{
			try
			{
    			// Reflective form of RenderTreeDialog.getInstance().showTree(topBox). Any
    			// exception disables the viewer for the rest of the run.
    			Class paramTypes[] = {
    				CSSBox.class
    			};
				showTreeMethod = treeViewer.getClass().getMethod("showTree",
					paramTypes
				);
				showTreeMethod.invoke(treeViewer, new Object[] {topBox});
			}
			catch (Exception e)
			{
				treeViewer = null;
			}
		}

		// Character, word and sentence totals may have changed, so the next text query recounts
		// them through refreshCountsIfNeeded.
		viewPosition._needsReview = true;
    }

	/**
	 * A pending reference wins over a preset scroll position. The preset is only used when no
	 * reference is waiting.
	 */
	void postLayout()
	{
		if (waitForRef != null)
		{
			int refPos = getRefPos(waitForRef);
			if (refPos >= 0)
			{
				waitForRef = null;
				if (docPane != null)
				{
					docPane.setScrollPosition(0, refPos);
				}
			}
		}
		else
		{
            if ((presetWordIndex > 0) || (presetScrollPos > 0))
            {
                docPane.setScrollPosition(presetWordIndex, presetScrollPos);
                presetWordIndex = 0;
                presetScrollPos = 0;
            }
		}
	}

	void addFixedBox(CSSBox box)
	{
		fixedPainter.add(box);
	}

	void addRelativeBox(CSSBox box, CSSBox parentBox)
	{
		boxList.addChild(box, parentBox);
	}

    void addAbsoluteBox(CSSBox box, CSSBox parentBox)
    {
        boxList.addChild(box, parentBox);
    }

	FocusManager getFocusManager()
	{
		return(focusManager);
	}

	void setFocusManager(FocusManager focusManager)
	{
		this.focusManager = focusManager;
	}

	/**
	* Rebuilds the box tree for this layout from the document.
	* Called from the layout when the document mutation count
	* has changed.
	*/
	private void rebuildBoxes()
	{
		// The box tree is built under the lock, with replaced elements gathered in objBoxes. Their
		// object painters are created only after the lock is released. mutation is updated last,
		// so a build that returns early stays stale.
		int docMutation;
		Vector objBoxes = new Vector();

		synchronized(getLock())
		{
			activeBox = null;
			hoverBox = null;
			activeNode = null;
			hoverNode = null;

			docMutation = doc.getMutation();
			focusedBox = null;

			// All per-build tables and painters are emptied before the matcher rebuilds, so
			// nothing from the old tree survives.
			dynamicStyles.clear();
			refTable.clear();
            counters.clear();

			floatPainter.clear();
            fixedPainter.clear();
            boxList.clear();

            maxOutlineWidth = 0;

			/*
			** have the matcher rebuild its tables.
			*/
			matcher.build();

			DElement rootelement = (DElement) doc.getDocumentElement();
			// With no root element the method returns from inside the lock. mutation and
			// initialBuildPending then stay unchanged, so the layout remains stale.
			if (rootelement == null)
			{
				return;
			}

			// lastBox is null while the root box is created, so the matcher gets no previous box
			// for it.
			lastBox = null;
			topBox = createBox(rootelement);

			if (forceGC)
			{
				System.gc();
				System.gc();
			}

			buildChildren(rootelement, topBox, objBoxes);

			lastBox = null;

			substBoxes.clear();

			initialBuildPending = false;
		}

		//
		//   Objects are instantiated after the lock is released.
		//

		ObjectPool objectPool = getObjectPool();
		// Object creation is bracketed by beginCreating and endCreating on the pool.
		objectPool.beginCreating();

		//  Deal with iframes first
    	DNodeList iframes = (DNodeList) doc.getIFrames();
		// Iframe painters are created with no box and setBox(null). When the pilot came from
		// history, a viewport property change reports that the children are ready.
		int nframes = iframes.getLength();
		if (nframes > 0)
		{
			for (int i=0; i<nframes; i++)
			{
				DElement elem = (DElement) iframes.item(i);
				ObjectPainter op= objectPool.createEmbeddedObjectPainter(elem, null);
				if (op != null)
				{
					op.setBox(null);
				}
			}

			//   When navigating from history, tell the
			//   viewport that its children are ready.
			if (doc.pilot.isFromHistory)
			{
				doc.pilot.firePropertyChange("viewport", null, "childrenReady");
			}
		}

		// Each collected box has its DOM element turned into an embedded object painter. A
		// successful painter is wrapped in an ObjectBox, added as a child and passed to
		// initObjectBox.
		int n = objBoxes.size();
		for (int i=0; i != n; i++)
		{
			CSSBox objBox = (CSSBox) objBoxes.elementAt(i);

			DElement child = (DElement) objBox.getDomNode();

			if (child != null)
			{
				ObjectPainter op =
					objectPool.createEmbeddedObjectPainter(child, objBox);
				if (op != null)
				{
					ObjectBox iob = new ObjectBox(op, this);
					objBox.addChild(iob);
					initObjectBox(iob, op);
				}
			}
		}

		objectPool.endCreating();
		objBoxes.removeAllElements();

		this.mutation = docMutation;       //  Set before call to notify
		doc.notifyLayoutBuilt();
	}

	/**
	 * Recursively creates boxes for the children of parent. parentBox can be switched while
	 * looping, either to a registered substitute box or to whatever box lastBox points to after a
	 * child is added.
	 */
	private void buildChildren(DNode parent, CSSBox parentBox, Vector objBoxes)
	{
		Vector skipval = null;

		for (DNode child = parent.getFirstDChild();
				child != null; child = child.next)
		{
if (lowMemCounter > 0)
{
	lowMemCounter = 200;
}
else
{
			// When memory runs low, the pilot's content is cleared, an error property change is
			// fired and a RuntimeException aborts the whole build.
			if (MemoryManager.getInstance().isLowMemory())
			{
	       		doc.pilot.clear("text/html");
				ICEException ex = new ICEException(1, 4, 2);
				doc.pilot.firePropertyChange("contentLoading", ex, "error");
				throw new RuntimeException("low mem in layout");
			}
}

			/*
			** A top-level parent box may have been replaced by a
			** substitute box registered in 'substBoxes'.
			*/
			if(parentBox.parentBox == null && !substBoxes.isEmpty())
			{
				// The substitute is removed from the map as it is used; because parentBox is
				// reassigned, later siblings are also added to the substitute.
				CSSBox altBox = (CSSBox) substBoxes.get(parentBox);
				if(altBox != null)
				{
					substBoxes.remove(parentBox);
					parentBox = altBox;
				}
			}

			//
			//   If forming anon boxes, need to make sure to add
			//   to the last anon box created
			//
			lastBox = parentBox;
			CSSBox box = null;
			if (child instanceof DElement)
			{
				DElement elem = (DElement) child;
				if (elem.isReplacedElement())
				{
					box = visitObjectElement(elem, objBoxes);
				}
				else
				{
					box = createBox(elem);
				}
			}
			else if (child instanceof DTextNode)
			{
				box = createTextBox((DTextNode) child);
			}
			// Adding a child may leave lastBox pointing to another box, as createTextBox does with
			// the result of addChild; the next siblings are then added to that box.
			parentBox = lastBox;

			// Counter tags reset while this child's box was created are taken here and removed
			// once the child's subtree is built.
			if (pendingCounterTags != null)
			{
				skipval = pendingCounterTags;
				pendingCounterTags = null;
			}

			if (box != null)
			{
				// Scroll boxes join the object list so that they also get an embedded object
				// painter after the build.
				if (box instanceof ScrollBox)
				{
					objBoxes.addElement(box);
				}

				//
				//   Process pseudo-before and pseudo-after boxes,
				//   if present.
				//
				if (pseudoBefore != null)
				{
					// The before box is added first, and the return value of addChild replaces box
					// as the parent of the element's children.
					CSSBox pseudoBox = pseudoBefore;
					pseudoBefore = null;
					box = box.addChild(pseudoBox);
				}

				if (pseudoAfter != null)
				{
					// The after box is added only once all children are built, so it follows them.
					CSSBox outerBox = box;
					CSSBox pseudoBox = pseudoAfter;
					pseudoAfter = null;

					buildChildren(child, box, objBoxes);
					outerBox.addChild(pseudoBox);
				}
				else
				{
					buildChildren(child, box, objBoxes);
				}

				// Runs once the whole subtree of the box is generated.
				box.notifyChildrenGenerated();
			}

			if (skipval != null)
			{
				counters.removeCounters(skipval);
				skipval = null;
			}
		}
	}

	/**
	*  Section: layout of out-of-flow objects: Hook for subclasses
	*/
	protected void initObjectBox(ObjectBox iob, ObjectPainter op)
	{
		// Hook for subclasses; the default only attaches the painter to its new box.
		op.setBox(iob);
	}

	/**
	*  Section: counter support
	*/
	String getCounterValue(String counterName,
		boolean nested, String sep, int list_style)
	{
		return(counters.getCounterValue(counterName, nested, sep, list_style));
	}

	void incCounters(Vector tags)
	{
		counters.incCounters(tags);
	}

	void updateCounters(Vector tags)
	{
		counters.updateCounters(tags);
	}

	void resetCounters(Vector tags)
	{
		// The tags are remembered so that buildChildren can remove these counters once the current
		// element's subtree is finished.
		pendingCounterTags = tags;
		counters.resetCounters(tags);
	}

	private final CSSBox createBox(DElement elem)
	{
		// The matcher gets the current lastBox as context. A null result means the element gets no
		// box, no registrations and no subtree.
		CSSBox box = matcher.createCSSBox(elem, lastBox, this);
		if (box != null)
		{
			if (!inPrintMode)
			{
				// In print mode the element's cached box is left unchanged, so findCSSBox keeps
				// finding the screen box.
				elem.hack_box = box;
			}

			if (elem.isFocusable())
			{
				if (focusManager != null)
				{
					focusManager.registerNewElement(box, elem);
				}
			}

			// Anchors are registered under attribute 63, or attribute 50 when 63 is missing, even
			// if the value is empty. Other elements are registered under attribute 50 only when it
			// is non-empty.
			if (elem.tagId == DOM.A)
			{
			    String anchor = elem.getAttribute(63);
			    if (anchor == null)
			    {
					anchor = elem.getAttribute(50);
				}
				if (anchor != null)
				{
					refTable.put(anchor.toLowerCase(), elem);
				}
			}
			else
			{
				String id = elem.getAttribute(50);
				if (id != null && id.length() != 0)
				{
					refTable.put(id.toLowerCase(), elem);
				}
			}

			if (box.css.background_image != null)
			{
                // Bit 4 of background_params sets hasFixedBackground, which makes
                // containsFixedBoxes true.
                if ((box.css.background_params & 4) != 0)
                {
					hasFixedBackground = true;
                }

                //   Background images are only loaded when
                //   printBack is set.
                //
	        	if(this.printBack)
	        	{
	        		box.loadBackgroundImage(doc);
	    		}
			}
		}
		return(box);
	}

	void setPrintBack(boolean print_back)
	{
		this.printBack = print_back;
	}

	boolean getPrintBack()
	{
		return(this.printBack);
	}

	final CSSBox visitObjectElement(DElement elem, Vector objBoxes)
	{
		// The box is queued so that its object painter is created after the build. The method
		// always returns null, so buildChildren neither builds children nor attaches pseudo boxes
		// for a replaced element.
		CSSBox nb = createBox(elem);
		if(nb != null)
		{
			objBoxes.addElement(nb);

			/*
			** register the areas of a client-side image map
			** with the focus manager.
			*/
			String usemap = elem.getAttribute(112);
			if(usemap != null && focusManager != null)
			{
				// The first character of the usemap value is dropped before the map lookup, so
				// "#nav" looks up "nav". Each area of the map is registered with the focus manager
				// against the image's box.
				if(usemap.length() > 1)
				{
					usemap = usemap.substring(1);
					Node mapNode = doc.getMaps().namedItem(usemap);

					if(mapNode instanceof DMapElement)
					{
						DMapElement map = (DMapElement) mapNode;
						for(int i=0; i < map.getAreas().getLength(); i++)
						{
							focusManager.registerNewElement(nb, (DElement) map.getAreas().item(i));
						}
					}
				}
			}
		}
		return(null);
	}

	private final CSSBox createTextBox(DTextNode node)
	{
		// The text box is added through the current lastBox, and the box returned by addChild
		// becomes the new lastBox. Returning null keeps buildChildren from recursing into a text
		// node.
		CSSBox nb = new TextBox(node, this);
		lastBox = lastBox.addChild(nb);
		return(null);
	}

	CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point pt)
	{
		//
		//   Priority order of decreasing importance:
		//     1) fixed
		//     2) positioned/absolute
		//     3) floaters
		//     4) regular flow
		//
		CSSBox box = fixedPainter.getBoxAt(x, y, pt);

		// Fixed boxes are hit-tested in viewport coordinates. Every other layer uses document
		// coordinates, so the scroll offsets are added first.
		if (box == null)
		{
            box = boxList.getBoxAt(x + scrollX, y + scrollY, pt);
		}

		if (box == null)
		{
			box = floatPainter.getBoxAt(x + scrollX, y + scrollY, pt);
		}

		if (box == null && topBox != null)
		{
			box = topBox.getBoxAt(x + scrollX, y + scrollY, pt);
		}

		/*
		** invisible boxes do not receive events
		*/
		if ((box != null) && ((box.css.misc & 1) == 0))
		{
			// A box with bit 1 of css.misc clear is dropped, so no event targets it.
			box = null;
		}

		return(box);
	}

	/**
	 * Handle a DOM level 2 UI event.
	 */
	void handleEvent(DOMUIEvent event)
	{
		dispatchUIEvent(event);
	}

	private void dispatchUIEvent(DOMUIEvent event)
	{
		// No events are handled until a box tree exists.
		if (topBox == null)
		{
			return;
		}

		int x = event.getPosX();
		int y = event.getPosY();
		int scrollx = event.getScrollX();
		int scrolly = event.getScrollY();

		boolean cont = true;
		switch (event.typeId)
		{
			case 3:
			{
				// Example: presses at 0, 300 and 650 ms give detail values 1, 2 and 3, because
				// each gap is under 400 ms.
				long now = System.currentTimeMillis();
				if (now - lastClickTime < 400)     //  Clicks within 400 ms are counted together
				{
					clickCount++;
				}
				else
				{
					clickCount = 1;
				}
				lastClickTime = now;
				event.detail = clickCount;

				// The press goes to whatever the last hover update found, so hover tracking has to
				// run before presses are handled.
				activeBox = hoverBox;
	   			activeNode = hoverNode;

				if (activeNode != null)
				{
					event.setPosX(hitPoint.x);
					event.setPosY(hitPoint.y);

					// If a layout ran during dispatch, the held box may belong to a discarded
					// tree, so the dynamic style is not applied.
					cont = dispatchToNode(event, activeNode);
					if (!cont)
					{
						break;
					}
				}
				if (activeBox != null)
				{
					activeBox.applyDynamicStyle(event.typeId);
				}
				break;
			}

			case 4:
			{
				// relatedNode is set to the hover node itself. A break after a relayout leaves the
				// switch before the active state is cleared below.
				if (hoverNode != null)
				{
	   				event.detail = clickCount;

					event.setPosX(hitPoint.x);
					event.setPosY(hitPoint.y);
	   				event.relatedNode = hoverNode;

					cont = dispatchToNode(event, hoverNode);
					if (!cont)
					{
						break;
					}
					if (activeBox != null)
					{
						activeBox.applyDynamicStyle(event.typeId);
					}
   				}

   				activeBox = null;
				activeNode = null;
				break;
			}

			case 5:
			{
				updateHover(event, x, y, scrollx, scrolly, true);
				break;
			}

			case 6:
			{
				updateHoverTarget(event, x, y, scrollx, scrolly);
				break;
			}

			case 7:
			{
				clickCount = 0;
				handleMouseOut(event);
				break;
			}

			case 8:
			case 9:
			case 10:
			case 23:
			{
				// These event types go to the focused box's node, or to the body when nothing is
				// focused.
				DNode target = null;
				if (focusedBox != null)
				{
					target = focusedBox.getDomNode();
				}

				if (target == null)
				{
					/*
					** at least send the event to the body
					*/
					target = (DNode) doc.getBody();
				}

				if (target != null)
				{
					cont = dispatchToNode(event, target);
					if (!cont)
					{
						break;
					}
				}
				break;
			}
		}
	}

	private final void updateHover(DOMUIEvent event,
								   int x, int y, 
								   int scrollx, int scrolly,
								   boolean fire)
	{
		// updateHover records the hover hit and the pointer position, fires the event when fire is
		// true and a target exists, and then applies hover styles and the cursor. A caller passing
		// fire true must also pass a non-null event.
		CSSBox hit = getBoxAt(x, y, scrollx, scrolly, hitPoint);
		DNode targ = null;
		if (hit != null)
		{
			/*
			** object boxes may map the point to an area element.
			*/
			if (hit instanceof ObjectBox)
			{
				// An object box can map the point to another node, such as an area. When it does,
				// nodeAfterMap records the box's own node, if an event was given.
				targ = ((ObjectBox) hit).getDomNode(hitPoint.x, hitPoint.y);
				if (targ != hit.getDomNode() && event != null)
				{
					event.nodeAfterMap = hit.getDomNode();
				}
			}
			else
			{
				targ = hit.getDomNode();
			}
		}

		hoverBox = hit;
		hoverNode = targ;
		this.hitX = x;
		this.hitY = y;
		this.hitScrollX = scrollx;
		this.hitScrollY = scrolly;

		/*
		** send out the event
		*/
		if (targ != null && fire)
		{
			// The dispatched event carries the point reported by getBoxAt instead of the raw
			// pointer position.
			event.setPosX(hitPoint.x);
			event.setPosY(hitPoint.y);

			boolean cont = dispatchToNode(event, targ);
			if (!cont)
			{
				return;
			}
		}

		// Hover style and cursor are applied even when the hit has no node. They are skipped only
		// when dispatch reported a relayout.
		applyBoxStyles(hit, 5);
		if (hit != null)
		{
			if (hit.css.cursor >= 0)
			{
				docPane.setCursor(hit.css.cursor);
			}
		}
	}

	private final void handleMouseOut(DOMUIEvent event)
	{
		// Hover state is cleared before the event is dispatched, so handlers already see no hover
		// target. The cursor is reset only for a box that set its own cursor, one with css.cursor
		// at zero or above.
		CSSBox hit = hoverBox;
		DNode targ = hoverNode;

		hoverBox = null;
		hoverNode = null;
		hitX = -1;

		/*
		** send out the event
		*/
		if (targ != null)
		{
			boolean cont = dispatchToNode(event, targ);
			if (!cont)
			{
				return;
			}
		}

		if (hit != null)
		{
			if (hit.css.cursor >= 0)
			{
				docPane.setCursor(Cursor.DEFAULT_CURSOR);
			}
		}
		applyBoxStyles(hit, event.typeId);
	}

	private final void updateHoverTarget(DOMUIEvent event,
										 int x, int y, 
										 int scrollx, int scrolly)
	{
		// When the box or node under the pointer changes, a type 7 event goes to the old node and
		// a type 5 event to the new one, each naming the other as relatedNode. Otherwise the
		// original event goes to the current target. A relayout during any dispatch stops the
		// sequence.
		CSSBox hit = getBoxAt(x, y, scrollx, scrolly, hitPoint);
		DNode targ = null;
		if (hit != null)
		{
			if (hit instanceof ObjectBox)
			{
				targ = ((ObjectBox) hit).getDomNode(hitPoint.x, hitPoint.y);
				if (targ != hit.getDomNode())
				{
					event.nodeAfterMap = hit.getDomNode();
				}
			}
			else
			{
				targ = hit.getDomNode();
			}
		}

		CSSBox oldHitBox = hoverBox;
		DNode oldHitNode = hoverNode;

		hoverBox = hit;
		hoverNode = targ;
		this.hitX = x;
		this.hitY = y;
		this.hitScrollX = scrollx;
		this.hitScrollY = scrolly;

		/*
		** send out the event
		*/
		DOMUIEvent evt;
		if (hit != oldHitBox || targ != oldHitNode)
		{
			/*
			** reset the click count when the hover target changes.
			*/
			clickCount = 0;

			if (oldHitNode != null)
			{
				evt = (DOMUIEvent) doc.createDOMEvent(7);
				evt.copyUIDataFrom(event);

				if (oldHitNode instanceof DAreaElement &&
					oldHitBox != null)
				{
					// For an area target, nodeAfterMap becomes the next sibling of the box node's
					// parent when the box node is itself an AREA. Otherwise it is the box node.
					DNode child = oldHitBox.getDomNode();
					if (child.tagId == DOM.AREA)
					{
						evt.nodeAfterMap = child.getParentDNode().getNextDSibling();
					}
					else
					{
						evt.nodeAfterMap = child;
					}
				}

				evt.relatedNode = targ;

				boolean cont = dispatchToNode(evt, oldHitNode);
				if (!cont)
				{
					return;
				}
			}

			if (oldHitBox != null)
			{
				if (oldHitBox.css.cursor >= 0)
				{
					docPane.setCursor(Cursor.DEFAULT_CURSOR);
				}
			}
			// Leave styles are applied to the old box only after its event dispatched without a
			// relayout.
			applyBoxStyles(oldHitBox, 7);

			if (targ != null)
			{
				evt = (DOMUIEvent) doc.createDOMEvent(5);
				evt.copyUIDataFrom(event);
				if (targ instanceof DAreaElement && hit != null)
				{
					DNode child = hit.getDomNode();
					if (child.tagId == DOM.AREA)
					{
						evt.nodeAfterMap = child.getParentDNode().getNextDSibling();
					}
					else
					{
						evt.nodeAfterMap = child;
					}
				}

				evt.setPosX(hitPoint.x);
				evt.setPosY(hitPoint.y);

				evt.relatedNode = oldHitNode;

				boolean cont = dispatchToNode(evt, targ);
				if (!cont)
				{
					return;
				}
			}
			applyBoxStyles(hit, 5);
			if (hit != null)
			{
				if (hit.css.cursor >= 0)
				{
					docPane.setCursor(hit.css.cursor);
				}
			}
		}
		else if (targ != null)
		{
			// The target is unchanged, so the original event is forwarded with the hit point as
			// its position.
			event.setPosX(hitPoint.x);
			event.setPosY(hitPoint.y);

			boolean cont = dispatchToNode(event, targ);
			if (!cont)
			{
				return;
			}
		}
	}

	private boolean dispatchToNode(DOMUIEvent evt, DNode node)
	{
		boolean cont;

		//
		//   Returns false if the layout was redone while the
		//   event was dispatched.
		//
		int currLay = layoutCount;

		// Callers stop their own processing on a false result, because any boxes they hold may
		// then belong to a discarded tree.
		node.dispatchEvent(evt);
		cont = (currLay == layoutCount);

		return(cont);
	}

	private void applyBoxStyles(CSSBox box, int typeId)
	{
		if (box == null)
		{
			return;
		}

		// For a button, dynamic styles go to its inner block instead of the button box.
		if (box instanceof ButtonBox)
		{
			/*
			** look for the inner most block.
			*/
			box = ((ButtonBox) box).getBlock();
		}

		// After a type 7 style, the type 21 style is applied again to the focused box. After a
		// type 22 style, the hovered box gets its type 5 style again when the focused box has a
		// hover variant that differs from its current css.
		box.applyDynamicStyle(typeId);

		/*
		** reapply the focus style to the focused box.
		*/
		if(typeId == 7 && focusedBox != null)
		{
			focusedBox.applyDynamicStyle(21);
		}

		/*
		** if the focused box has a hover style, reapply the
		** hover style to the hovered box.
		*/
		if(typeId == 22 && focusedBox != null)
		{
			CSSAttribs attribs = getDynamicStyle(focusedBox, PSEUDO_HOVER);
			if(attribs != null)
			{
				if(focusedBox.css != attribs && hoverBox != null)
				{
					hoverBox.applyDynamicStyle(5);
				}
			}
		}
	}

	/**
	 * Returns the stored style variant for the box's node. Type 4 shares slot 3; for example type
	 * 4 returns styles[3]. It returns null when the node has no array or the index is outside it.
	 */
	CSSAttribs getDynamicStyle(CSSBox box, int type)
	{
		DNode node = box.getDomNode();
		if (node == null)
		{
			return(null);
		}

		CSSAttribs styles[] = (CSSAttribs[]) dynamicStyles.get(node);
		if(type == 4)
		{
			type = 3;
		}

		return((styles != null && type >= 0 && type < styles.length)
		      ? styles[type]
		      : null);
	}

	/**
	 * The box cached on the element is checked first. Otherwise the search covers the flow tree,
	 * then fixed boxes, then floats, then positioned boxes, and the first match wins.
	 */
	CSSBox findCSSBox(DNode elem)
	{
		CSSBox ret = null;

		if (elem instanceof DElement)
		{
			ret = ((DElement) elem).hack_box;
		}

		if (ret == null)
		{
			//
			//   Need to check all other boxes in hierarchy.
			//
			ret = findBoxForNode(topBox, elem);

			if (ret == null)
			{
				// fixedPainter is passed where a FloatPainter is expected, so both painters are
				// walked the same way.
				ret = findInPainter(fixedPainter, elem);
			}

			if (ret == null)
			{
				ret = findInPainter(floatPainter, elem);
			}

            if (ret == null)
            {
                ret = boxList.findCSSBox(elem);
            }
		}

		return(ret);
	}

	/**
	 * For an inline box it returns the first direct child that is an object box. For an object box
	 * it returns the box itself. For anything else it returns null.
	 */
	ObjectBox getWrappedObjectBoxOrNull(CSSBox b)
	{
		if (b instanceof InlineBox)
		{
			for (CSSBox child = ((InlineBox) b).first;
								child != null; child = child.next)
			{
				if (child instanceof ObjectBox)
				{
					return((ObjectBox) child);
				}
			}
		}
		else if (b instanceof ObjectBox)
		{
			return((ObjectBox) b);
		}
		return(null);
	}

	private CSSBox findInPainter(FloatPainter painter, DNode elem)
	{
		// Walks the painter's top-level boxes through next, searching each one depth-first until a
		// match is found.
		CSSBox b = painter.getFirst();
		CSSBox ret = null;

		while (b != null && ret == null)
		{
			ret = findBoxForNode(b, elem);
			b = b.next;
		}

		return(ret);
	}

	/**
	 * Depth-first search in child order that returns the first box whose DOM node is elem.
	 */
	private CSSBox findBoxForNode(CSSBox b, DNode elem)
	{
		if (b == null)
		{
			return(null);
		}
		if (b.getDomNode() == elem)
		{
			return(b);
		}
		CSSBox child = b.getFirstChild();
		CSSBox ret = null;
		while (child != null && ret == null)
		{
			ret = findBoxForNode(child, elem);
			child = child.next;
		}
		return(ret);
	}

	/**
	 * The anchor is always reset, but the range is emptied and repainted only when something was
	 * selected.
	 */
	void clearSelection()
	{
		selectionAnchor = null;
		selectionAnchorOffset = 0;

		if(somethingSelected)
		{
			selection.empty();
			somethingSelected = false;
			docPane.reqRepaint();
		}
	}

	/**
	* Selects the text between the text nodes under (px, py)
	* and (qx, qy).
	*/
	void setSelection(int px, int py, int qx, int qy, int scrollx, int scrolly)
	{
		// The top and bottom are stored in document coordinates, so the scroll offset is added to
		// the pointer y values.
		selectionTop = py + scrolly;
		selectionBottom = qy + scrolly;

		DNode startNode = null;
		DNode endNode = null;
		int startOffset = 0;
		int endOffset = 0;
		Point startBoxPoint = new Point();
		Point endBoxPoint = new Point();
		Point startAbsolute = new Point();
		Point endAbsolute = new Point();
		int startLine   = 0;
		int endLine     = 0;


		/*
		**  Find index of selection start + get its ancestral textNode
		*/
		CSSBox startBox = getBoxAt(px, py, scrollx, scrolly, startBoxPoint);
		// Only text boxes give an end point. An end over any other box leaves its node null.
		if (startBox != null && startBox instanceof TextBox)
		{
			startNode = startBox.getDomNode();
			startBox.findAbsolutePosition(startAbsolute);
			startLine = ((TextBox) startBox).getRenderedLineNumber(py + scrolly);
		}

		/*
		**  Same for selection end
		*/
		CSSBox endBox = getBoxAt(qx, qy, scrollx, scrolly, endBoxPoint);
		if (endBox != null && (endBox instanceof TextBox))
		{
			endNode = endBox.getDomNode();
			endBox.findAbsolutePosition(endAbsolute);
			endLine = ((TextBox) endBox).getRenderedLineNumber(qy + scrolly);
		}


		/*
		** Determine if selection is in logical order based on line number
		** and horizontal position. 
		** Used in getCharacterIndex() for determining proper offset based on
		** selection direction.
		*/
		boolean forward = false;
		if(endLine > startLine)
		{
			forward = true;
		}
		else if(endLine == startLine)
		{
			if(qx > px)
			{
				forward = true;
			}
		}

		if (startBox != null && (startBox instanceof TextBox))
		{
			startOffset = ((TextBox)startBox).getCharacterIndex(startBoxPoint.x, forward);
		}
		if (endBox != null && (endBox instanceof TextBox))
		{
			endOffset = ((TextBox)endBox).getCharacterIndex(endBoxPoint.x, !forward);
		}


		/*
		**  Apply new range
		*/
		if (startNode != null && endNode != null)
		{
			// When both ends are on text, the range runs between them. When only the end is on
			// text, the range runs from the anchor fixed by the first such drag. When only the
			// start is on text, the selection is left unchanged.
			selection.setRange(startNode, startOffset, endNode, endOffset);
			somethingSelected = true;
			docPane.reqRepaint();
		}
		else if (startNode == null && endNode != null)
		{
			if (selectionAnchor == null)
			{
				selectionAnchor = endBox.getDomNode();
				selectionAnchorOffset = ((TextBox)endBox).getCharacterIndex(endBoxPoint.x, (qy > py));
			}
			selection.setRange(selectionAnchor, selectionAnchorOffset, endNode, endOffset);
			somethingSelected = true;
			docPane.reqRepaint();
		}
	}

	void selectWord(int mousex, int mousey, int scrollx, int scrolly)
	{
		CSSBox box = getBoxAt(mousex, mousey, scrollx, scrolly, new Point());
		if(box != null && box instanceof TextBox)
		{
			TextBox textBox = ((TextBox)box);

			if(!(textBox.getDomNode() instanceof DTextNode))
				return;

			DTextNode node = (DTextNode)textBox.getDomNode();

			// cindex is the point's document character index minus the text box's starting offset,
			// which makes it relative to the box.
			int cindex = getIndexAtPoint(mousex, mousey, scrollx, scrolly) - textBox.getStartingCharacterOffset();
			int start_char = 0;
			int end_char = textBox.getText().length;

			int[] counts = ((DTextNode)textBox.getDomNode()).breakOffset;
			// The absolute values of breakOffset are boundary offsets. The word starts at the last
			// boundary at or below cindex and ends one before the first boundary above it.
			// Boundaries 0, -6 and 12 with cindex 8 give 6 and 11. With no higher boundary, the
			// end is the text length.
			for(int ix = 0; ix < counts.length; ix++)
			{
				int code = Math.abs(counts[ix]);
				if(code <= cindex)
				{
					start_char = code;
				}

				if(code > cindex)
				{
					end_char = code -1;
					break;
				}
			}
			selection.setRange(node, start_char, node, end_char);
			somethingSelected = true;
			docPane.reqRepaint();
		}
	}

	/**
	 * Selects word number which. It scrolls the text node into view and sets a range over the
	 * trimmed word, reading the word with changePosition false so the cursor does not move. It
	 * repaints even when the indexes are rejected.
	 */
	public void selectWordByIndex(int which)
	{
		CSSBox b = ((BlockBox) topBox).findChildByIndex(
			2, which
		);
		if (b != null && b instanceof TextBox)
		{
			DNode node = b.getDomNode();
			TextBox textBox = ((TextBox)b);
			// The end is the start plus the trimmed word length. The range is set only when the
			// start is at least 0 and the end is positive.
			int startChar = textBox.getCharIndexOfWordAbsolute(which);
			int endChar = startChar + getText(2, which, false).trim().length();
			if(startChar >= 0 && endChar > 0)
			{
				scrollToBox((DTextNode)node);
				selection.setRange(node, startChar, node, endChar);
				somethingSelected = true;
			}

			docPane.reqRepaint();
		}
	}

	void selectAll()
	{
		/*
		**  Get first and last text-nodes
		*/
		int boundaryType = 1;     //  character
		// Characters are counted with boundary type 1. The first and last characters locate the
		// two nodes that bound the range.
		DNode first = getNodeByIndex(boundaryType, 0);
		int lastIndex = getCount(boundaryType) - 1;
		DNode last = getNodeByIndex(boundaryType, lastIndex);

		// The end offset is relative to the last box. Example: last index 499 in a box starting at
		// 480 gives 20.
		int endOffset = lastIndex - findCSSBox(last).getStartingCharacterOffset() + 1;

		selection.setRange(first, 0, last, endOffset);
		somethingSelected = true;
		docPane.reqRepaint();
	}

	/**
	 * Scrolls only when the node has a non-empty bounding box whose origin is off screen.
	 * Horizontal scrolling happens only when the box is wider than the pane or starts right of it;
	 * otherwise x scrolls to 0.
	 */
	public void scrollToBox(DTextNode txt_node)
	{
		TheView theview = doc.getDefaultView();
		if(theview != null)
		{
			Rectangle rect = new Rectangle();
			theview.findBoundingBox(txt_node, rect);
			if(rect.width > 0 && !docPane.isVisibleOnScreen(rect.x, rect.y))
			{
				if(rect.width >= docPane.getPaneWidth() || rect.x > docPane.getPaneWidth())
					docPane.setScrollPosition(rect.x, rect.y);
				else
					docPane.setScrollPosition(0, rect.y);
			}
		}
	}

	void paintCallback(Graphics gr, ObjectPainter op)
	{
		op.draw(gr);
	}

	/**
	 * Reads the focus frame style from a system property. The value is parsed as an outline
	 * declaration and applied to a scratch CSSAttribs. Missing color defaults to black and a width
	 * of zero or less defaults to 1; without the property the frame is off.
	 */
	final void checkDocumentFocusOutline()
	{
		Color color = null;
		int width = 0;
		String focusOutline = Defs.sysProperty("ice.pilots.html4.documentFocusOutline");
		if (focusOutline != null)
		{
			String cssPhrase = "outline: " + focusOutline;
			char[] array = cssPhrase.toCharArray();
			// In "outline: " the name takes 7 characters from index 0, and the value starts at
			// index 9, after the colon and space, running to the end of the string.
			CSSDecl decl = CSSLookup.parseDeclaration(sdata, array, 0, 7, 9, cssPhrase.length() - 9);
			CSSAttribs attr = new CSSAttribs(sdata, getLayoutZoom());
			while (decl != null)
			{
				CSSLookup.apply(attr, decl, getLayoutZoom(), null);
				decl = decl.next;
			}
			color = attr.outline_color;
			width = attr.outline_width;
			if (color == null)
			{
				color = Color.black;
			}
			if (width <= 0)
			{
				width = 1;
			}
		}
		outlineColor = color;
		outlineWidth = width;
	}

    /**
     * Central DOM event handler. Nothing is done while the pilot's noLayoutUpdate is non-zero.
     * Each type id either updates state in place, patches styles, or mutates the document and
     * validates the layout.
     */
    public void handleEvent(Event evt)
    {
        if (doc.pilot.noLayoutUpdate != 0)
        {
			return;
        }

        DOMEvent event = (DOMEvent) evt;

		switch (event.getTypeId())
        {
			case 13:
			{
		        if (!do_clear)
				{
					do_clear = true;
        	    	doc.mutate();
		    		validateLayout();
				}
        		break;
			}

			case 14:
			{
                if (do_clear)
                {
                	do_clear = false;
                }
				break;
			}

			case 21:
			{
				// Focus is recorded and styled. For an area, the box under the event point shifted
				// by one pixel, with no scroll, is told about the focus change when it is an
				// object box.
				DOMUIEvent domui = (DOMUIEvent) event;
				DNode targ = (DNode) event.getTarget();
				CSSBox box = findCSSBox(targ);
				focusedBox = box;

				applyBoxStyles(box, 21);

				if (targ instanceof DAreaElement)
				{
					Point p = new Point();
					box = getBoxAt(domui.getPosX() + 1, domui.getPosY() + 1, 0, 0, p);
					if (box instanceof ObjectBox)
					{
						((ObjectBox) box).onBoxFocusChange(targ, 21);
					}
				}
				break;
			}

			case 22:
			{
				DOMUIEvent domui = (DOMUIEvent) event;
				DNode targ = (DNode) event.getTarget();
				// The same area lookup is done for the leaving focus. focusedBox is cleared last,
				// after its style has been updated.
				applyBoxStyles(findCSSBox(targ), 22);

				if (targ instanceof DAreaElement)
				{
					Point p = new Point();
					CSSBox box = getBoxAt(domui.getPosX() + 1, domui.getPosY() + 1, 0, 0, p);
					if (box instanceof ObjectBox)
					{
						((ObjectBox) box).onBoxFocusChange(targ, 22);
					}
				}

				focusedBox = null;
				break;
			}

			case 25:
			{
    	    	doc.mutate();
		    	validateLayout();
    	    	break;
    	    }

			case 26:
			{
				// Events whose target is null are ignored.
				DMutationEvent mutevt = (DMutationEvent) event;
				DNode targ = (DNode)mutevt.getTarget();
				if (targ == null)
				{
					return;
				}

				handleNodeMutation(mutevt, targ);
				break;
			}

			case 27:
			{
    	    	doc.mutate();
		    	validateLayout();
    	    	break;
    	    }

			case 28:
			{
				DMutationEvent mutevt = (DMutationEvent) event;
				EventTarget targ = mutevt.getTarget();
				String attrName = mutevt.getAttrName();

				// Branches in order: a frameset is rebuilt by the pilot; an input type change
				// updates the input and goes on to the later checks; an input value change goes to
				// its painter and then validates; a painter-handled change stops; a text value
				// change validates only; bgcolor repaints only; anything else mutates the
				// document.
				if (targ instanceof DElement && ((DElement)targ).tagId == DOM.FRAMESET)
				{
					doc.pilot.updateFrameset((DElement)targ);
					break;
				}

				if (targ instanceof DInputElement)
				{
					if ("type".equals(attrName))
					{
						((DInputElement)targ).updateType();
					}
					else if ("value".equals(attrName))
					{
						handleAttrChange(mutevt);
						validateLayout();
						break;
					}
				}

				if (handleAttrChange(mutevt))
				{
					break;
				}

				if (targ instanceof DTextNode && ("value".equals(attrName)))
				{
					validateLayout();
					break;
				}
				else if ("bgcolor".equals(attrName))
				{
					docPane.reqRepaint();
					break;
				}

    	    	doc.mutate();
		    	validateLayout();
    	    	break;
  	    	}

  			case 29:
			{
				DMutationEvent mutevt = (DMutationEvent) event;
				Element targ = (Element) mutevt.getTarget();
				String attrName = mutevt.getAttrName();
				String newValue = mutevt.getNewValue();
				// A null new value forces a full rebuild. Otherwise the value is first applied as
				// a style, and the document is mutated only when it could not be applied in place.
				if (newValue == null)
				{
		    		doc.mutate();
					validateLayout();
					break;
				}

				/*
				** First try to style it
				*/
				if(!applyAttrStyle(targ, attrName, newValue))
				{
		    		doc.mutate();
				}
				validateLayout();
				break;
			}

        	default:
        	{
        		Defs.badArg();
        		break;
        	}
		}
    }

	/**
	 * An option change asks the owning select's painter to rebuild its option structure; a parent
	 * that is not a select is logged. Types other than OPTION and SELECT mutate the document and
	 * validate.
	 */
	private void handleNodeMutation(DMutationEvent mutevt, DNode targ)
	{
		switch(targ.getNameId())
		{
			case DOM.OPTION:
			{
				try
				{
					DSelectElement select = (DSelectElement) ((DOptionElement)targ).getParentNode();
					if (select == null)
					{
						return;
					}
					DSelectElement.SelectPainter painter = select.getSelectPainter();
					if (painter != null)
					{
						painter.onOptionStructChange();
					}
				}
				catch (ClassCastException cce)
				{
					if (Debug.ex)
					{
						Debug.ex(cce);
					}
					if (Debug.trace)
					{
						Debug.trace("HTML.TAG_OPTION - classcast exp");
					}
				}
				break;
			}

			case DOM.SELECT:
			{
				DSelectElement.SelectPainter painter = ((DSelectElement)targ).getSelectPainter();
				if (painter != null)
				{
				}
				break;
			}

			default:
			{
		    	doc.mutate();
		    	validateLayout();
				break;
			}
		}
	}

	/**
	 * Returns true only when the target element has an object painter and the event names an
	 * attribute; the painter then gets the change. A ClassCastException is logged and reported as
	 * false.
	 */
	private boolean handleAttrChange(DMutationEvent mutevt)
	{
		try
    	{
    	    EventTarget targ = mutevt.getTarget();
    	    if (!(targ instanceof DElement))
	    	{
    	    	return(false);
			}
	    	DElement targElem = (DElement) targ;

    	    ObjectPainter painter = doc.pilot.objectPool.getNodePainter(targElem);
    	    if (painter == null)
			{
    	    	return(false);
			}

    		String attrName = mutevt.getAttrName();
    		if (attrName == null)
    		{
    	    	return(false);
			}

			// Under the DOM API getAttributeNode returns null for a removed attribute, so the
			// painter may receive null here.
			DAttr attrsrc = (DAttr) targElem.getAttributeNode(attrName);

    		painter.onElementAttrChange(targElem, attrsrc);

    		return true;
    	}
    	catch (ClassCastException cce)
    	{
    		if (Debug.ex)
    		{
    			Debug.ex(cce);
    		}
    		if (Debug.trace)
    		{
    			Debug.trace("BAD: " + mutevt.toString());
    		}
    	}
    	return(false);
	}

	/**
	 * Name and value are joined into one array, and the parser is given the name and value as
	 * separate ranges. Example: "color" and "red" give "colorred", with the name at 0 for length 5
	 * and the value at 5 for length 3.
	 */
	private boolean applyAttrStyle(Element element, String name, String value)
	{
		int namelen = name.length();
		char[] chars = new char[namelen + value.length()];
		name.getChars(0, namelen, chars, 0);
		value.getChars(0, value.length(), chars, namelen);
		return(applyDeclarations(
			element, CSSLookup.parseDeclaration(
				sdata, chars, 0, namelen, namelen, chars.length - namelen
		)));
	}

	/**
	 * Applies each declaration to the box's css and to any dynamic variants, and moves the box for
	 * top and left changes. It returns false when there is no box or a declaration needs a new
	 * layout; a true result repaints at once.
	 */
	private boolean applyDeclarations(Element target, CSSDecl decl)
	{
		boolean appliedInPlace = true;
		try
		{
    	    CSSBox box = findCSSBox((DElement) target);
    	    if (box == null)
			{
    	    	return(false);
			}
			// The parent's css is given to CSSLookup.apply; the root box has no parent box, so it
			// gets null.
			CSSAttribs parent = null;     //  html box excepted
			if (box.getParentBox() != null)
			{
				parent = box.getParentBox().css;
			}

			while (decl != null)
			{
				// The old top and left are captured before the declaration is applied so the shift
				// can be computed, with UNSET counted as 0.
				int oldTop = ((box.css.top == CSSBox.UNSET)
						? 0 : box.css.top);
				int oldLeft = ((box.css.left == CSSBox.UNSET)
						? 0 : box.css.left);

				/* skip visibility declarations that change nothing */
				if(decl.id == 97)
				{
					// A visibility declaration that matches the current state is skipped, so no
					// needless propagation takes place.
					int misc = box.css.misc & 1;
					if(decl.type == CSSLookup.HIDDEN && misc == 0 ||
					   decl.type == CSSLookup.VISIBLE && misc != 0)
					{
						decl = decl.next;
						continue;
					}
				}

				//  Add this style to potential dynamic variants
				if (box.dynamic > 0)
				{
					// The declaration is also applied to every stored dynamic variant, so a later
					// hover or focus style change keeps it.
					CSSAttribs styles[] = (CSSAttribs[]) dynamicStyles.get(box.getDomNode());
					if (styles != null)
					{
						for (int i=0; i<styles.length; i++)
						{
							CSSAttribs style = styles[i];
							if (style != null)
							{
								CSSLookup.apply(style, decl, getLayoutZoom(), parent);
							}
						}
					}
				}

				CSSLookup.apply(box.css, decl, getLayoutZoom(), parent);

				// Declarations with these ids cannot be applied in place, and the caller mutates
				// the document for them.
				switch (decl.id)
				{
					case 39:
					case 46:
					case 51:
					case 74:
					case 100:
					case 102:
					{
						appliedInPlace = false;
						break;
					}
					case 94:
					{
						// Only the change is applied. Example: top going from UNSET to 20 gives
						// oldTop 0, so the box moves down by 20.
						int dy = box.css.top - oldTop;
						if (box instanceof PositionedBox)
						{
							((PositionedBox) box).changeTopAndLeft(0, dy);
						}
						else
						{
							box.oy += dy;
						}
						break;
					}

					case 52:
					{
						int dx = box.css.left - oldLeft;
						if (box instanceof PositionedBox)
						{
							((PositionedBox) box).changeTopAndLeft(dx, 0);
						}
						else
						{
							box.ox += dx;
						}
						break;
					}

					case 5:
					case 33:
					{
						// For these ids, an object box wrapped in this box gets its painter colors
						// refreshed.
						ObjectBox objectBox = getWrappedObjectBoxOrNull(box);
						if (objectBox != null)
						{
							objectBox.updatePainterColors();
						}
						break;
					}

					case 97:
					{
						// When bit 0x20 of misc is set and the box has a parent, visibility bit 1
						// is copied from the parent before it is propagated to the children.
						if((box.css.misc & 0x20) != 0 &&
							box.parentBox != null)
					   {
							box.css.misc &= (~1);
							box.css.misc |= (box.parentBox.css.misc & 1);
					   }

						box.propagateVisibility(box.css.misc, false);
						break;
					}

				}
				decl = decl.next;
			}

			if (appliedInPlace && docPane != null)
			{
				docPane.reqRepaint();
			}

			return(appliedInPlace);
		}
		catch (Exception e)
		{
			 if (Debug.ex)
			 {
				Debug.ex(e);
			 }

			 if (Debug.trace)
			 {
				 Debug.trace("Style not changed: " + e);
			 }
		}

		// After an exception, whatever appliedInPlace held at that moment is returned.
		return(appliedInPlace);
	}

	void refresh()
	{
		refresh(false);
	}

	/**
	 * Returns at once when the layout is valid. Otherwise it posts a RefreshEvent if none is
	 * pending or force is true; a forced refresh also registers an onload blocker. A refresh that
	 * has been pending longer than maxRefreshDelay gets another event; with the defaults, a call
	 * 600 ms after the last post triggers one.
	 */
	void refresh(boolean force)
	{
		if (isLayoutValid())
		{
			return;
		}

		if (!refreshPending || force)
		{
			//
			//   When forced, an onload blocker is registered
			//   for the posted refresh.
			//
			refreshPending = true;
			lastRefreshTime = System.currentTimeMillis();

			hasBeenPurged = false;

			RefreshEvent refresh = new RefreshEvent(this);
			if (force)
			{
				refresh._loadSessionTag = doc.pilot.getPilotViewport().addOnloadBlocker(this);
			}
			refresh.postToEventThread(minRefreshDelay);
		}
		else if (System.currentTimeMillis() - lastRefreshTime > maxRefreshDelay)
		{
			//
			// A refresh is pending but overdue: post another one.
			//
			hasBeenPurged = false;
			RefreshEvent refresh = new RefreshEvent(this);
			refresh.postToEventThread(minRefreshDelay);
			lastRefreshTime = System.currentTimeMillis();
		}
	}

	/**
	 * Runs on the event thread for a posted refresh. The pane revalidates first and then the
	 * pending flag is cleared.
	 */
	void eventThreadRevalidate()
	{
		if (docPane != null)
		{
			docPane.revalidate();
		}
		refreshPending = false;
	}

	/**
	* Properly sets values in the 'viewPosition' member object
	* 
	* @param boundaryType int is the boundary type for which we
	*      will generate the count.
	* @return int the number of segments in the document with
	*      regard to the given boundary type.
	*/
	int getCount(int boundaryType)
	{
		// Types 0 to 3 are accepted. Types 1, 2 and 3 also store their totals in viewPosition;
		// type 0 is counted but not stored.
		if ((boundaryType < 0) || (boundaryType > 3))
		{
			throw(new IllegalArgumentException(
				("Boundary type enumeration out of range: " + boundaryType)
			));
		}

		if (topBox != null)
		{
			Point p = new Point();
			int count =  topBox.getCount(boundaryType, p);

			switch(boundaryType)
			{
				case 1:     //  character
					viewPosition._maxCharacters = count;
					break;
				case 2:     //  word
					viewPosition._maxWords = count;
					break;
				case 3:     //  sentence
					viewPosition._maxSentences = count;
					break;
			}
			return count;
		}
		return(0);
	}

	String getSelectedText()
	{
		return(selection.toString());
	}

	/**
	* Generates a character position for the start of the current selection.
	*
	* @return int is the character offset for the start of the selection.
	*         If nothing is selected, this method returns 0.
	*/
	int getSelectionStart()
	{
		// The result is the box's starting character offset plus the offset in the selection.
		// Example: a start box at 120 with startOffset 5 gives 125.
		refreshCountsIfNeeded();
		int offset = 0;
		DNode startContainer = selection.startContainer;
		if (startContainer != null)
		{
			CSSBox box = findCSSBox(startContainer);
			if (box  != null)
			{
				offset = box.getStartingCharacterOffset() + selection.startOffset;
			}
		}
   		return(offset);
	}

	/**
	* Generates a character position for the end of the current selection.
	*
	* @return int is the character offset for the end of the selection.
	*         If nothing is selected, this method returns 0.
	*/
	int getSelectionEnd()
	{
		refreshCountsIfNeeded();
		int offset = 0;
		DNode endContainer = selection.endContainer;
		if (endContainer != null)
		{
			CSSBox box = findCSSBox(endContainer);
			// The end counts only when its container is rendered by a text box; otherwise the
			// result is 0.
			if (box != null && (box instanceof TextBox))
			{
				offset = box.getStartingCharacterOffset() + selection.endOffset;
			}
		}
   		return(offset);
	}

	/**
	* Sets the position of the caret to point at the beginning
	* of the unit of the given type and the given index relative to
	* the start of the document.
	* 
	* @param type int is the unit type we are interested in.
	* @param index int is the zero-based index of the unit with respect
	*      the the absolute start of the document.
	*/
	void positionToIndex(int type, int index)
	{
		// An index outside the unit's range is ignored. A valid one sets the cursor and reads the
		// unit with changePosition true.
		refreshCountsIfNeeded();

		switch(type)
		{
			case 1:
				if(index >= 0 && index < viewPosition._maxCharacters)
				{
					viewPosition._characterInDoc = index;
					getText(type, index, true);
				}
				break;
			case 2:
				if(index >= 0 && index < viewPosition._maxWords)
				{
					viewPosition._wordInDoc = index;
					getText(type, index, true);
				}
				break;
			case 3:
				if(index >= 0 && index < viewPosition._maxSentences)
				{
					viewPosition._sentenceInDoc = index;
					getText(type, index, true);
				}
				break;
		}
	}

	/**
	* This is the WORKHORSE of the get...text methods.
	* Almost all retrieve functions call this to get their text.
	* 
	*/
	String getText(int boundaryType, int which, boolean changePosition)
	{
		refreshCountsIfNeeded();

		// An index of -1 is read as 0. topBox is cast to BlockBox to find the box holding the
		// unit.
		if (which == -1)
		{
			which = 0;
		}

		if(topBox == null)
			return null;

		CSSBox b = ((BlockBox) topBox).findChildByIndex(boundaryType, which);
		if (b != null)
		{
			// With changePosition true the box updates viewPosition; otherwise it updates
			// disposePosition and leaves the cursor alone.
			return(changePosition)
				? b.getText(boundaryType, which, this.viewPosition)
				: b.getText(boundaryType, which, this.disposePosition);
		}
		return(null);
	}

	/*
	** Get the node at the passed in index location
	*/
	public DNode getNodeByIndex(int boundaryType, int which)
	{
		refreshCountsIfNeeded();
		if(topBox == null)
			return null;
		
		CSSBox b = ((BlockBox) topBox).findChildByIndex(boundaryType, which);
		if(b != null)
		{
			return b.getDomNode();			
		}
		else
		{
			return null;
		}
	}

private void refreshCountsIfNeeded()
{
	// Runs once after each layout. The three totals are recounted and any cursor index above its
	// new total is reset to 0.
	if(viewPosition._needsReview)
	{
		getCount(1);
		getCount(2);
		getCount(3);

		//
		// reset the viewPosition.  This handles the case where a document
		// is completely replaced right in between retrieval of caret
		// information.
		//
		if(viewPosition._characterInDoc > viewPosition._maxCharacters)
		{
			viewPosition._characterInDoc = 0;
		}

		if (viewPosition._wordInDoc > viewPosition._maxWords)
		{
			viewPosition._wordInDoc = 0;
		}

		if (viewPosition._sentenceInDoc > viewPosition._maxSentences)
		{
			viewPosition._sentenceInDoc = 0;
		}

		viewPosition._needsReview = false;
	}
}

	String getCurrentText(int type)
	{
		// Reads the unit at the current cursor without moving it, and returns null when the cursor
		// is at or past the total.
		refreshCountsIfNeeded();
		switch(type)
		{
			case 1:
				 if(viewPosition._characterInDoc < viewPosition._maxCharacters)
				   return getText(type, viewPosition._characterInDoc, false);
				break;
			case 2:
				if(viewPosition._wordInDoc < viewPosition._maxWords)
				   return getText(type, viewPosition._wordInDoc, false);
				break;
			case 3:
				if(viewPosition._sentenceInDoc < viewPosition._maxSentences)
				   return getText(type, viewPosition._sentenceInDoc, false);
				break;
		}
		return null;
	}

	/**
	*
	* returns the text at the passed in boundary, it will also
	* make any needed adjustments to the caret positions
	*/
	String getTextAt(int boundaryType,
			 int actX, int actY, int scrollPosX, int scrollPosY)
	{
		// The character cursor is set to the index under the point, and that index is then used as
		// the unit index for the given boundary type.
		refreshCountsIfNeeded();

		int idx = getIndexAtPoint(actX, actY, scrollPosX, scrollPosY);
		this.viewPosition._characterInDoc = idx;
		return(getText(boundaryType, idx, true));
	}

	/**
	*
	* just returns the character index
	*/
	int getCaretPosition(int typeOfIndex)
	{
		// Types other than 1 to 3 return 0, and a stored -1 is reported as 0.
		int intToReturn = 0;
		switch(typeOfIndex)
		{
			case 1:
				intToReturn = this.viewPosition._characterInDoc;
				break;
			case 2:
				intToReturn = this.viewPosition._wordInDoc;
				break;
			case 3:
				intToReturn = this.viewPosition._sentenceInDoc;
				break;
		}

		if(intToReturn == -1)
			intToReturn = 0;
		return intToReturn;
	}

	public CSSAttribs getCharAttribs(int caretPos)
	{
		// Returns the css of the box holding character caretPos, or null when no box exists.
		refreshCountsIfNeeded();
		if(topBox == null)
		{
			return null;
		}

		CSSBox b = ((BlockBox) topBox).findChildByIndex(1, caretPos);
		if(b != null)
			return b.css;
		else
			return null;
	}

	/**
	 * returns the character index at the passed in x, y
	 */
	public int getIndexAtPoint(int actX, int actY, int scrollPosX, int scrollPosY)
	{
		// Returns the document character index under the point, or 0 when the point is not over
		// text. The index inside the box plus the box's start, minus one, floored at 0: box start
		// 40 and index 3 give 42.
		refreshCountsIfNeeded();
		int idx = 0;
		TextBox textBox;
		Point realFontPoint = new Point();
		Point absolutePoint = new Point();
		CSSBox b = getBoxAt(actX, actY, scrollPosX, scrollPosY, realFontPoint);
		if(b != null && b instanceof TextBox)
		{
			b.findAbsolutePosition(absolutePoint);
		}

		if (b != null && b instanceof TextBox)
		{
			textBox = (TextBox) b;
			int arrIndex = textBox.getCharacterIndex(realFontPoint.x, false);
			idx += arrIndex + textBox.getStartingCharacterOffset();
			if(idx > 0)
			{
				idx --;
			}
			else
			{
				idx = 0;
			}
		}
		return(idx);
	}

	/**
	 *
	 * returns the next boundary element
	 */
	public String getNext(int boundaryType)
	{
		// getNext wraps to the first unit at the end, so with 10 words and the cursor on word 9 it
		// reads word 0. getPrevious wraps from index 0 to the last unit. Both move the cursor.
		refreshCountsIfNeeded();
		switch(boundaryType)
		{
			case 1:
				if(viewPosition._characterInDoc < (viewPosition._maxCharacters - 1))
					return getText(boundaryType, viewPosition._characterInDoc + 1, true);
				else
					return getText(boundaryType, 0, true);
			case 2:
				if(viewPosition._wordInDoc < (viewPosition._maxWords - 1))
					return getText(boundaryType, viewPosition._wordInDoc + 1, true);
				else
					return getText(boundaryType, 0, true);
			case 3:
				if(viewPosition._sentenceInDoc < (viewPosition._maxSentences - 1))
					return getText(boundaryType, viewPosition._sentenceInDoc + 1, true);
				else
					return getText(boundaryType, 0, true);
		}
		return null;
	}

	/**
	 *
	 * return the text at the previous boundary
	 */
	public String getPrevious(int boundaryType)
	{
		refreshCountsIfNeeded();
		switch(boundaryType)
		{
			case 1:
				if(viewPosition._characterInDoc > 0)
					return getText(boundaryType, viewPosition._characterInDoc - 1, true);
				else
					return getText(boundaryType, this.viewPosition._maxCharacters - 1, true);
			case 2:
				if(viewPosition._wordInDoc > 0)
					return getText(boundaryType, viewPosition._wordInDoc - 1, true);
				else
					return getText(boundaryType, this.viewPosition._maxWords - 1, true);
			case 3:
				if(viewPosition._sentenceInDoc > 0)
					return getText(boundaryType, viewPosition._sentenceInDoc - 1, true);
				else
					return getText(boundaryType, this.viewPosition._maxSentences - 1, true);
		}
		return null;
	}

	void setImageablePrintArea(Rectangle imageablePrintArea)
	{
		this.imageablePrintArea = imageablePrintArea;
	}

	void moveCaretToNode(DNode node)
	{
		refreshCountsIfNeeded();
		// The node must have a box, because its starting offset becomes the new character
		// position.
		positionToIndex(1, findCSSBox(node).getStartingCharacterOffset());
	}

    /**
     * Builds a RenderingHints object from system properties whose values name static fields of
     * RenderingHints, such as VALUE_ANTIALIAS_ON. It returns null when none is set, so paint skips
     * hints. It also stores the reflective addRenderingHints method.
     */
    private static Object buildRenderingHints()
    {
		//  Property values name fields of java.awt.RenderingHints
		String antiAliasing = Defs.sysProperty("ice.pilots.html4.antiAliasing");
		String textAntiAliasing = Defs.sysProperty("ice.pilots.html4.textAntiAliasing");
		String renderQuality = Defs.sysProperty("ice.pilots.html4.renderQuality");
		String alphaInterpolation = Defs.sysProperty("ice.pilots.html4.alphaInterpolation");
		String dithering = Defs.sysProperty("ice.pilots.html4.dithering");
		String fractionalMetrics = Defs.sysProperty("ice.pilots.html4.fractionalMetrics");
		String interpolation = Defs.sysProperty("ice.pilots.html4.interpolation");
		String strokeControl = Defs.sysProperty("ice.pilots.html4.strokeControl");

		if (antiAliasing == null && textAntiAliasing == null && renderQuality == null
			&& alphaInterpolation == null && dithering == null && fractionalMetrics == null
			&& interpolation == null && strokeControl == null)
		{
			return(null);
		}

		Object hints = null;
		try
		{
			//  Reflective form of: new RenderingHints(null)
			Class renderingHintsClass = Class.forName("java.awt.RenderingHints");
        	Class mapClass = Class.forName("java.util.Map");

			Constructor[] cons = renderingHintsClass.getConstructors();
			int n = cons.length;
			if (n > 0)
			{
				for (int i=0; i<n; i++)
				{
					Class[] params = cons[i].getParameterTypes();
					if (params.length == 1 && params[0].equals(mapClass))
					{
	        			// The one-argument Map constructor is called with null, which gives an
	        			// empty hints object; each property that is present adds one hint.
	        			hints = cons[i].newInstance(new Object[] {null});

						if (antiAliasing != null)
						{
							putRenderingHint(hints, "KEY_ANTIALIASING", antiAliasing);
						}
						if (textAntiAliasing != null)
						{
							putRenderingHint(hints, "KEY_TEXT_ANTIALIASING", textAntiAliasing);
						}
						if (renderQuality != null)
						{
							putRenderingHint(hints, "KEY_RENDERING", renderQuality);
						}
						if (alphaInterpolation != null)
						{
							putRenderingHint(hints, "KEY_ALPHA_INTERPOLATION", alphaInterpolation);
						}
						if (dithering != null)
						{
							putRenderingHint(hints, "KEY_DITHERING", dithering);
						}
						if (fractionalMetrics != null)
						{
							putRenderingHint(hints, "KEY_FRACTIONALMETRICS", fractionalMetrics);
						}
						if (interpolation != null)
						{
							putRenderingHint(hints, "KEY_INTERPOLATION", interpolation);
						}
						if (strokeControl != null)
						{
							putRenderingHint(hints, "KEY_STROKE_CONTROL", strokeControl);
						}
						break;
					}
				}
			}
							
			Class graphics2dClass = Class.forName("java.awt.Graphics2D");
			addRenderingHints = graphics2dClass.getMethod("addRenderingHints",
				new Class[] {
					mapClass
				}
			);
		}
		catch (Exception ex)
		{
			if (Debug.ex)
			{
				Debug.ex(ex);
			}
		}
		return(hints);
    }

	/**
	 * Returns the dialog instance, or null when the class cannot be loaded or getInstance fails.
	 * showTreeMethod holds getInstance only until doLayout looks up showTree.
	 */
	private static Object findRenderTreeInstance()
	{
		Object rtree = null;
		try
		{
			Class treeDialogClass = Class.forName("ice.pilots.html4.RenderTreeDialog");
			showTreeMethod = treeDialogClass.getMethod("getInstance");
			rtree = showTreeMethod.invoke(treeDialogClass, new Object[0]);
		}
		catch (Exception ex)
		{
		}
		return(rtree);
    }

	/**
	 * Adds one hint. The key and the value are both read as static fields of the hints class and
	 * stored through its put method. A failed lookup is logged and that hint is skipped.
	 */
	private static void putRenderingHint(Object hints, String k, String v)
	{
		Class clazz = hints.getClass();
		try
		{
			Object key = clazz.getField(k).get(hints);
			Object val = clazz.getField(v).get(hints);
			clazz.getMethod(
				"put",
				new Class[] {
					Object.class,
					Object.class,
				}
			).invoke(hints, new Object[] { key, val });
		}
		catch (Exception ex)
		{
			if (Debug.ex)
			{
				Debug.ex(ex);
			}
		}
	}

}
