package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A positioned box. It either carries its own content or wraps an
 * existing box of the layout, and keeps its positioned children
 * ordered by z-index for painting and hit testing.
 */
class PositionedBox extends BlockBox {
	/**
	 * The child PositionedBoxes, ordered by z-index
	 */
	Vector children = new Vector();

	/**
	 * The document model list that owns this layout
	 */
	BoxList list;

	/**
	 * Indicates if this PB is a dummy that exists in the CSS-tree
	 */
	boolean dummy = false;

	/**
	 * The box that this PositionedBox encloses.
	 */
	private CSSBox wrappedBox;

	/**
	 * The box preceding this one, used to place the box below it
	 * when no vertical offset is given.
	 */
	CSSBox previousSibling;

	/**
	 * A helper class that does the paint-z_index ordering for
	 * the floating boxes that are children of absolute boxes.
	 */
	private FloatPainter floatPainter = new FloatPainter();

	/**
	 * Creates a PositionedBox.
	 * @param element a ramified DOM element
	 * @param css the computed CSS attributes that apply to it
	 * @param parentLayout the CSS-Layout that this box belongs to
	 * @param boxType the type of the box
	 * @param previousSibling the previous sibling box (if any)
	 */
	PositionedBox(DElement element, CSSAttribs css, CSSLayout parentLayout, byte boxType, CSSBox previousSibling) {
		super(element, css, parentLayout, boxType);
		// Fold margins into the offsets.
		if (css.margin_left != UNSET) {
			// A zero margin is left as it is. Otherwise the margin moves into the offset: left 10
			// with margin_left 5 becomes left 15, and a left of -123456 becomes 5.
			if (css.margin_left != 0) {
				if (css.left == UNSET)
					css.left = css.margin_left;
				else {
					css.left += css.margin_left;
				}
				// After folding, the margin reads -123456, so a later pass over the same
				// attributes skips it.
				css.margin_left = UNSET;
			}
		} else if (css.margin_right != UNSET && css.margin_right != 0) {
			// The right margin is folded only when margin_left is -123456. When both margins are
			// set, only the left one moves into an offset.
			if (css.right == UNSET)
				css.right = css.margin_right;
			else
				css.right += css.margin_right;
			css.margin_right = UNSET;
		}
		// Top and bottom follow the same rule: margin_top is used if it is set, and margin_bottom
		// only when margin_top is -123456.
		if (css.margin_top != UNSET) {
			if (css.margin_top != 0) {
				if (css.top == UNSET) {
					css.top = css.margin_top;
				} else {
					css.top += css.margin_top;
				}
				css.margin_top = UNSET;
			}
		} else if (css.margin_bottom != UNSET && css.margin_bottom != 0) {
			if (css.bottom == UNSET) {
				css.bottom = css.margin_bottom;
			} else
				css.bottom += css.margin_bottom;
			css.margin_bottom = UNSET;
		}
		floatPainter = new FloatPainter();
		this.previousSibling = previousSibling;
	}

	/**
	 * Creates a PositionedBox.
	 * @param dummy if true this box corresponds to a dummy box in the
	 *              CSS-tree
	 * @param box if non-null this is a PB wrapper around an
	 *        existing box in the layout (for example a floating
	 *        box inside an abs box).
	 * @param list the owning box list
	 */
	PositionedBox(boolean dummy, CSSBox box, BoxList list) {
		// With null element, css and layout this box has no content of its own. For a non-null
		// box, the attributes are rebuilt from the wrapped box below.
		super(null, null, null, (byte) 0);
		this.dummy = dummy;
		if (box != null) {
			CSSAttribs css = box.css;
			// This is a fresh CSSAttribs, so the margin sums below never change the wrapped box's
			// attributes. Height is not copied.
			this.css = new CSSAttribs(box.cssLayout.sdata, null);
			this.css.position = css.position;
			this.css.left = css.left;
			// Horizontal margins are added to left and right here. Top and bottom take no margin.
			if (css.margin_left != UNSET)
				this.css.left += css.margin_left;
			this.css.top = css.top;
			this.css.right = css.right;
			if (css.margin_right != UNSET)
				this.css.right += css.margin_right;
			this.css.bottom = css.bottom;
			this.css.display = css.display;
			this.css.width = css.width;

			this.css.percentage_flag = css.percentage_flag;
			// The z_index is copied because paintTree orders children by their own css.z_index.
			this.css.z_index = css.z_index;
		}
		this.wrappedBox = box;
		this.list = list;
	}

	/**
	 * Sets the visibility for this box and all its descendants
	 * @param visibility The visibility to be set
	 */
	void propagateVisibility(short visibility, boolean inflow) {
		// A wrapping box forwards the call to the wrapped box only, and its children list is not
		// visited.
		if (wrappedBox == null) {
			super.propagateVisibility(visibility, inflow);
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				CSSBox b = (CSSBox) e.nextElement();
				// Children always receive inflow true, whatever this box was given.
				b.propagateVisibility(visibility, true);
			}
		} else {
			wrappedBox.propagateVisibility(visibility, inflow);
		}
	}

	/**
	 * Translates the box and all its descendants.
	 * @param deltaX the x-axis translation
	 * @param deltaY the y-axis translation
	 */
	void changeTopAndLeft(int deltaX, int deltaY) {
		// Nested PositionedBoxes recurse so that their own children move too. Other children are
		// shifted by one level only.
		oy += deltaY;
		ox += deltaX;
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			CSSBox cb = (CSSBox) e.nextElement();
			if (cb instanceof PositionedBox) {
				((PositionedBox) cb).changeTopAndLeft(deltaX, deltaY);
			} else {
				cb.oy += deltaY;
				cb.ox += deltaX;
			}
		}
	}

	/**
	 * Sets the parent box.
	 * If the parent box is inline, transform it into a block.
	 * @param parentBox The parent box
	 */
	void setParentBox(CSSBox parentBox) {
		super.setParentBox(parentBox);
		// Only a box with position 126 under an inline parent (type 0) turns the parent into a
		// block. parentBox then refers to the block returned by inline2Block.
		if (this.parentBox.getType() == 0 && css.position == ABSOLUTE) {
			this.parentBox = ((InlineBox) this.parentBox).inline2Block();
		}
	}

	/**
	 * Replaces oldbox by newbox in this tree, either as the wrapped
	 * box or as a child.
	 * @return true if the box was replaced
	 */
	boolean substitute(CSSBox oldbox, CSSBox newbox) {
		// A match on the wrapped box returns without looking at the children.
		if (wrappedBox == oldbox) {
			wrappedBox = newbox;
			return true;
		}
		for (int i = 0; i < children.size(); i++) {
			PositionedBox pbox = (PositionedBox) children.elementAt(i);
			if (pbox == oldbox) {
				((PositionedBox) newbox).list = this.list;
				children.setElementAt(newbox, i);
				return true;
			} else if (pbox.substitute(oldbox, newbox))
				return true;
		}
		return false;
	}

	/**
	 * Recursively clears a subtree of PositionedBoxes
	 */
	void clear() {
		// Children are cleared depth-first before the vector is emptied, so no descendant keeps a
		// wrapped box.
		wrappedBox = null;
		for (int i = 0; i < children.size(); i++) {
			((PositionedBox) children.elementAt(i)).clear();
		}
		children.removeAllElements();
	}

	/**
	 * This method performs hit testing
	 * for the box.
	 * @param x is the x coordinate of the point being probed.
	 * @param y is the y coordinate of the point being probed.
	 * @param ip is the insertion point offset being probed.
	 * @param bx is the box to do the hit test with.
	 * @return null if no hit was detected, otherwise the box hit.
	 */
	private CSSBox hitTestBox(int x, int y, Point ip, CSSBox bx) {
		int bxOX = bx.ox;
		int bxOY = bx.oy;
		int bxWidth = bx.width;
		int bxHeight = bx.height;

		// Inline boxes are tested against their bounding box
		if (bx.getType() == 0) {
			// Inline boxes (type 0) are tested against the rectangle from findBoundingBox instead
			// of ox, oy, width and height.
			InlineBox inlineBox = (InlineBox) bx;
			Rectangle boundingBox = new Rectangle();
			inlineBox.findBoundingBox(boundingBox);
			bxOX = boundingBox.x;
			bxOY = boundingBox.y;
			bxWidth = boundingBox.width;
			bxHeight = boundingBox.height;
		}

		CSSBox match = null;
		// With a clip rect, only the clip bounds the test, relative to the box origin. Example: ox
		// 100 with clip left 10 and right 50 accepts x from 110 to 149.
		CSSRect cr = bx.css.clip;
		if (cr != null) {
			if (x >= bxOX + cr.left && y >= bxOY + cr.top &&
				x < bxOX + cr.right && y < bxOY + cr.bottom) {
				// getBoxAt takes coordinates relative to the box origin.
				match = bx.getBoxAt(x - bxOX, y - bxOY, ip);
			}
		} else if (x >= bxOX && y >= bxOY && x < bxOX + bxWidth && y < bxOY + bxHeight) {
			match = bx.getBoxAt(x - bxOX, y - bxOY, ip);
		}
		return match;
	}

	/**
	 * This method does hit testing.
	 * @param x The x ordinate for the point to be probed. The origin these
	 *          coordinates is the top left corner of the box, x is to the
	 *          right and y is down.
	 * @param y The y ordinate for the point to be probed. See x.
	 * @return The box found at the location passed in, possibly this,
	 *         possibly a component of this, possibly null.
	 */
	CSSBox getBoxAtInternal(int x, int y, Point ip) {
		CSSBox match = null;
		CSSBox box = wrappedBox;
		if (box == null) {
			// Children are probed from the end of the vector, where the highest z_index sits, so
			// the topmost box wins. The loop stops at the first hit.
			for (int i = children.size() - 1; i >= 0 && match == null; i--) {
				PositionedBox pcb = (PositionedBox) children.elementAt(i);
				match = pcb.getBoxAtInternal(x, y, ip);
			}
		}
		// A dummy tests only its wrapped box, if any. A non-dummy always tests itself, and when it
		// wraps a box its children are not probed.
		if (!dummy)
			box = this;
		// The box itself is tested only when no child matched, every ancestor passes canHitTest,
		// and no ancestor clip excludes the point.
		if (match == null && box != null && canHitTest(box) && !isClippedOut(x, y, box)) {
			match = hitTestBox(x, y, ip, box);
		}
		return match;
	}

	/**
	 * Paints the outline (box model) for a box.
	 */
	private void paintOutline(Graphics g, CSSBox matchedBox) {
		// Inline boxes (type 0) get no outline.
		if (matchedBox != null && canHitTest(matchedBox) && matchedBox.getType() != 0) {
			// The outline is drawn on a copy of the Graphics, which is then disposed, so the
			// caller's clip stays unchanged.
			g = g.create();
			clipAncestors(g, matchedBox);
			g.clipRect(matchedBox.ox, matchedBox.oy, matchedBox.width, matchedBox.height);
			CSSLayout cssLayout = matchedBox.cssLayout;
			cssLayout.outlinePainter.drawBox(g, matchedBox, matchedBox.ox, matchedBox.oy);
			g.dispose();
		}
	}

	/**
	 * Paint the box tree. This method paints the outline boxes for
	 * the passed in box and its descendants by placing the
	 * calls to paint itself and its descendants in an order that
	 * depends on the z-index.
	 * @param g The graphics context to draw this tree into.
	 */
	void paintTree(Graphics g) {
		if (wrappedBox != null) {
			paintOutline(g, wrappedBox);
		} else {
			// Children with negative z_index are painted before this box's outline and the rest
			// after it. This relies on add() keeping the vector sorted. i carries over into the
			// second loop.
			int i = 0;
			int len = children.size();
			for (; i < len; i++) {
				PositionedBox child = (PositionedBox) children.elementAt(i);
				if (child.css.z_index >= 0)
					break;
				child.paintTree(g);
			}
			if (!dummy)
				paintOutline(g, this);
			for (; i < len; i++) {
				PositionedBox child = (PositionedBox) children.elementAt(i);
				child.paintTree(g);
			}
		}
	}

	/**
	 * Returns true only if the box and every ancestor either has position 124 or has bit 1 set in
	 * misc.
	 */
	private boolean canHitTest(CSSBox b) {
		while (b != null) {
			if (b.css.position != STATIC &&
				(b.css.misc & 1) == 0)
				return false;
			b = b.getParentBox();
		}
		return true;
	}

	/**
	 * Intersects the clip of the graphics with the clip rects of
	 * the ancestors of the box, skipping ancestors with position 124.
	 */
	private static void clipAncestors(Graphics gr, CSSBox box) {
		// The walk starts at the parent, so the box's own clip is not applied here.
		CSSBox parentBox = box.getParentBox();
		while (parentBox != null) {
			if (parentBox.css.position != STATIC) {
				CSSRect clipRect = parentBox.css.clip;
				if (clipRect != null) {
					// Each clip is turned into an absolute rectangle. Example: ox 100 with clip
					// left 10 and right 60 clips from x 110 with width 50.
					gr.clipRect(parentBox.ox + clipRect.left, parentBox.oy + clipRect.top,
						clipRect.right - clipRect.left, clipRect.bottom - clipRect.top);
				}
			}
			parentBox = parentBox.getParentBox();
		}
	}

	/**
	 * Checks whether the point lies outside the clip rect of any
	 * ancestor of the box, skipping ancestors with position 124.
	 */
	private boolean isClippedOut(int x, int y, CSSBox box) {
		// This uses the same ancestor walk as clipAncestors. Right and bottom edges are exclusive.
		CSSBox parentBox = box.getParentBox();
		while (parentBox != null) {
			if (parentBox.css.position != STATIC) {
				CSSRect clipRect = parentBox.css.clip;
				if (clipRect != null) {
					if (x < parentBox.ox + clipRect.left || y < parentBox.oy + clipRect.top ||
						x >= parentBox.ox + clipRect.right || y >= parentBox.oy + clipRect.bottom)
						return true;
				}
			}
			parentBox = parentBox.getParentBox();
		}
		return false;
	}

	/**
	 * Do the layout of all boxes maintained under this PositionedBox;
	 * this also sets the absolute origins.
	 */
	void layout(CSSBox pBox) {
		// Without a parent box nothing is laid out, children included.
		if (pBox == null)
			return;
		if (dummy && wrappedBox == null) {
			// a dummy without a wrapped box has no position of its own
		} else {
			// Position 125 is offset from the parent's absolute position. Position 126 is laid out
			// within pBox's width and height.
			if (css.position == RELATIVE) {
				resolveAbsolute();
			} else if (css.position == ABSOLUTE) {
				layoutAbsoluteBox(pBox.width, pBox.height);
			}
		}
		// Children are laid out against the same pBox, not against this box.
		if (wrappedBox == null) {
			for (int i = 0; i < children.size(); i++) {
				PositionedBox pcb = (PositionedBox) children.elementAt(i);
				pcb.layout(pBox);
			}
		}
	}

	/**
	 * Finds the box for a DOM node in the wrapped box or the children.
	 */
	CSSBox findCSSBox(DNode node) {
		// A wrapping box reports only its wrapped box. Its own DOM node and its children are not
		// searched.
		if (wrappedBox != null) {
			return wrappedBox.getDomNode() == node ? wrappedBox : null;
		}
		if (getDomNode() == node)
			return this;
		for (int i = 0; i < children.size(); i++) {
			PositionedBox box = (PositionedBox) children.elementAt(i);
			CSSBox result = box.findCSSBox(node);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Finds a box (if any ) under a root box.
	 * The root box is in this case a PositionedBox.
	 */
	PositionedBox findBox(CSSBox box) {
		// A wrapping box never matches, even when box is the wrapper itself.
		if (wrappedBox != null)
			return null;
		if (box == this)
			return this;
		PositionedBox pcb = null;
		for (int i = 0; i < children.size(); i++) {
			pcb = ((PositionedBox) children.elementAt(i)).findBox(box);
			if (pcb != null)
				break;
		}
		return pcb;
	}

	/**
	 * Adds a new CSSBox to a PositionedBox tree according to z-index.
	 * @param newBox The new box to be added to the tree. It may also be
	 *        an existing PositionedBox.
	 * @param parentBox the intended parent box (block)
	 */
	void add(CSSBox newBox, CSSBox parentBox) {
		PositionedBox newPos;

		// Plain boxes get a dummy PositionedBox wrapper, so the children vector holds only
		// PositionedBoxes, which the casts elsewhere depend on.
		if (!(newBox instanceof PositionedBox)) {
			boolean dummy = true;
			newPos = new PositionedBox(dummy, newBox, list);
		} else {
			newPos = (PositionedBox) newBox;
			newPos.list = this.list;
		}
		// setParentBox may replace an inline parent with a block.
		newPos.setParentBox(parentBox);

		// The new box is inserted before the first child with a larger z_index, so equal values
		// keep insertion order. Adding z_index 1 to [0, 1, 2] gives [0, 1, new, 2].
		for (int i = 0; i < children.size(); i++) {
			PositionedBox child = (PositionedBox) children.elementAt(i);
			if (newBox.css.z_index < child.css.z_index) {
				children.insertElementAt(newPos, i);
				return;
			}
		}

		children.addElement(newPos);
	}

	/**
	 * This method fixes the position of a box with position 125
	 * starting from the parent box.
	 */
	private void resolveAbsolute() {
		CSSBox cssb = (wrappedBox != null) ? wrappedBox :
			this;
		int x = 0;
		int y = 0;
		if (cssb.css.left != UNSET)
			x = cssb.css.left;
		// When both left and right are set, the one with the larger magnitude wins, with right
		// negated: left 5 and right 20 give x -20.
		if (cssb.css.right != UNSET) {
			if (Math.abs(cssb.css.right) > Math.abs(x)) {
				x = -cssb.css.right;
			}
		}
		if (cssb.css.top != UNSET) {
			y = cssb.css.top;
		}
		if (cssb.css.bottom != UNSET) {
			if (Math.abs(cssb.css.bottom) > Math.abs(y)) {
				y = -cssb.css.bottom;
			}
		}
		// Inline boxes keep the offset in relX and relY. Other boxes get it added to their
		// absolute position.
		if (cssb.getType() == 0) {
			// handle offsets for specific inline box
			InlineBox ibox = (InlineBox) cssb;
			ibox.relX = x;
			ibox.relY = y;
		} else {
			Point pos = new Point();
			pos.x = cssb.ox;
			pos.y = cssb.oy;
			if (cssb.parentBox != null) {
				cssb.parentBox.findAbsolutePosition(pos);
			}
			cssb.ox = pos.x + x;
			cssb.oy = pos.y + y;
			// When the parent's min and max widths are equal, the box takes its own max width.
			if (cssb.parentBox != null
				&& (cssb.parentBox.minWidth == cssb.parentBox.maxWidth))
				cssb.width = cssb.maxWidth;
		}
	}

	/**
	 * Actually do layout for an absolutely positioned box.
	 * Note it is already part of a PositionedBox tree. The offsets
	 * are set by checking the parent, but parents with position 124
	 * are skipped.
	 */
	void layoutAbsoluteBox(int parentMaxWidth, int parentMaxHeight) {
		CSSBox pb = (wrappedBox != null) ? wrappedBox :
			this;
		Rectangle r = new Rectangle();
		// Ancestors with position 124 are skipped, but the walk stops at the topmost ancestor, so
		// owner stays non-null.
		CSSBox owner = pb.parentBox;
		if (owner != null) {
			// walk up past parents with position 124
			while (owner != null &&
				(owner.css.position == STATIC) &&
				owner.parentBox != null) {
				owner = owner.parentBox;
			}
		} else {
			// Without a parent on pb, this box's parent is used, and it must be non-null for
			// findBoundingBox.
			owner = this.parentBox;
		}

		owner.findBoundingBox(r);

		// place the box below its previous sibling
		int ny = 0;
		int nx = 0;
		if (pb instanceof PositionedBox) {
			PositionedBox oldPb = (PositionedBox) pb;
			CSSBox lastSibling = oldPb.previousSibling;
			if (lastSibling != null) {
				Rectangle kr = new Rectangle();
				// The sibling's next box is measured when there is one, and a float (type 2) is
				// measured by its block.
				if (lastSibling.next != null)
					lastSibling = lastSibling.next;
				if (lastSibling.getType() == 2) {
					FloatBox fb = (FloatBox) lastSibling;
					lastSibling = fb.getBlock();
				}
				lastSibling.findBoundingBox(kr);
				// ny is the bottom of that box relative to the owner's top. Example: owner y 100,
				// sibling y 120 and height 30 give ny 50.
				ny = kr.y - r.y + kr.height;
			}
		}
		// Each offset and size stays 0 at -123456. Otherwise it resolves against owner.width,
		// vertical ones included.
		int left = 0;
		if (pb.css.left != UNSET)
			left = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 16,
				pb.css.left, owner.width);
		int right = 0;
		if (pb.css.right != UNSET)
			right = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 131072,
				pb.css.right, owner.width);
		int top = 0;
		if (pb.css.top != UNSET)
			top = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 524288,
				pb.css.top, owner.width);
		int bottom = 0;
		if (pb.css.bottom != UNSET)
			bottom = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 4,
				pb.css.bottom, owner.width);
		int width = 0;
		if (pb.css.width != UNSET)
			width = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 1048576,
				pb.css.width, owner.width);
		int height = 0;
		if (pb.css.height != UNSET)
			height = CSSBox.getValueOrPercentage(pb.css.percentage_flag, 8,
				pb.css.height, owner.width);
		pb.calcMinMaxWidths();
		int spaceConsumedByWidth = 0;
		int spaceConsumedByHeight = 0;
		if (css.width == UNSET)
			spaceConsumedByWidth = left + right;
		if (css.height == UNSET)
			spaceConsumedByHeight = top + bottom;
		int maxW = 0;
		int maxH = 0;
		if (pb instanceof PositionedBox) {
			maxW = owner.width;
			maxH = owner.height;
			// An owner with no size yet falls back to the caller's width and height.
			if (maxW == 0 || maxH == 0) {
				maxW = parentMaxWidth;
				maxH = parentMaxHeight;
			}
			// Example: owner width 400 with left 20, right 30 and no width gives maxW 350, then
			// clamped to the box's min and max widths.
			maxW -= spaceConsumedByWidth;
			maxH -= spaceConsumedByHeight;
			// without a given width, keep within the box's min/max widths
			if (pb.css.width == UNSET) {
				if (maxW > pb.maxWidth)
					maxW = pb.maxWidth;
				if (maxW < pb.minWidth)
					maxW = pb.minWidth;
			}
			PositionedBox subPositionedBox = (PositionedBox) pb;
			subPositionedBox.layout(maxW, maxH);
		} else {
			// Boxes that are not PositionedBoxes are laid out at the resolved width with their own
			// FloatManager, then grow by the height their floats still need.
			FloatManager fm = new FloatManager(0, width);
			pb.layout(width, height, fm);
			pb.height += fm.skipTill(width);
		}
		// Left wins over right. With only right, the box is aligned to the owner's right edge:
		// owner width 400, right 30 and box width 100 add 270.
		pb.ox = owner.ox + owner.css.margin_left + nx;
		if (css.left != UNSET) {
			pb.ox += left;
		} else if (css.right != UNSET) {
			pb.ox += (owner.width - right - pb.width);
		}
		pb.oy = owner.oy;
		// Vertical placement uses top, then bottom, then the bottom of the previous sibling.
		if (css.top != UNSET) {
			pb.oy += top;
		} else if (css.bottom != UNSET) {
			pb.oy += (owner.height - bottom -
				pb.height);
		} else {
			pb.oy += ny;
		}
		if (height >= 0) {
			if (pb.height > height) {
				if (top == UNSET) {
					pb.oy -= (pb.height - height);
				}
			} else {
				pb.height = height;
			}
		}
		// The list's extents grow to cover this box and are never reduced here.
		if (pb.ox + pb.width > list.maxWidth)
			list.maxWidth = pb.ox + pb.width;
		if (pb.oy + pb.height > list.maxHeight)
			list.maxHeight = pb.oy + pb.height;
	}

	/**
	 * Dispose the box and its children.
	 */
	void dispose() {
		super.dispose();
		wrappedBox = null;
		for (int i = 0; i < children.size(); i++) {
			((PositionedBox) children.elementAt(i)).dispose();
		}
		children.removeAllElements();
	}

	/**
	 * Get a box at a particular position.
	 */
	CSSBox getBoxAt(int x, int y, Point ip) {
		// Floats registered during layout are probed before the block content.
		CSSBox match = floatPainter.getBoxAt(x, y, ip);
		if (match == null)
			match = super.getBoxAt(x, y, ip);
		return match;
	}

	/**
	 * Lays out the box (block) contents and all descendants and
	 * registers the floats found for painting.
	 * @param maxWidth the maximum width allowed by the parent box.
	 * @param maxHeight the maximum height allowed the parent box.
	 */
	void layout(int maxWidth, int maxHeight) {
		// Floats from a previous layout are dropped before this pass registers new ones.
		floatPainter.clear();
		FloatManager fm = new FloatManager(0, maxWidth);
		super.layout(maxWidth, maxHeight, fm);
		height += fm.skipTill(maxWidth);
		// Only the first floater is handed to the painter.
		CSSBox topFloat = fm.getFirstFloater();
		if (topFloat != null)
			floatPainter.add(topFloat);
	}

	/**
	 * This method paints an absolutely positioned box or element.
	 * The floats are painted ordered by their z-indices.
	 */
	public void paint(Graphics parentGraphics) {
		// Floats are painted over the block content, negative z-indices first.
		super.paint(parentGraphics);
		floatPainter.paintNegativeZ_Indices(parentGraphics);
		floatPainter.paintPositiveZ_Indices(parentGraphics);
	}
}
