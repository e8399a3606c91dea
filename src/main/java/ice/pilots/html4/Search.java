package ice.pilots.html4;

/**
 * Performs text searches in a document.
 */
public class Search {

	private DDocument document;
	private CSSLayout layout;

	private Html4DocumentAccess docAccess;

	/** Mutation count of the document when the text was collected. */
	private int mutationStamp = 0;

	/** Characters of search string. */
	private char[] searchChars;
	/** Lowercase characters of search string. */
	private char[] lowerChars;
	/** If true, letter case must match exactly. */
	private boolean matchCase = false;
	/** If true, search for whole words only. */
	private boolean wholeWordSearch = false;

	/** Text buffer of all document text. */
	private char[] textBuffer;
	/**
	 * This is the count of chars in use, and the buffer may be longer.
	 */
	private int textLength;
	/** Array of offsets for text nodes in buffer. */
	private int[] nodeOffsets;
	/** Array of text nodes in buffer. */
	private DTextNode[] textNodes;
	/** Number of text nodes in buffer. */
	private int nodeCount;

	/** Position of the next character to search for/from. */
	private int searchPos;

	/** Number of the last matched word in whole word search, -1 before a match. */
	private int wholeWordPos = -1;

	/**
	 * Create a new Search object.
	 */
	Search(DDocument doc, CSSLayout layout) {
		document = doc;
		this.layout = layout;
		docAccess = new Html4DocumentAccess(doc.getPilot());
		// Text is collected here, and again whenever the document's mutation count changes.
		reset();
	}

	public void dispose() {
		layout.clearSelection();
		searchPos = 0;
	}

	/**
	 * Set the search position to the start.
	 */
	public void setSearchPosToStart() {
		searchPos = 0;
	}

	/**
	 * Set the whole word search flag.
	 */
	public void setWholeWordSearch(boolean wholeWordSearch) {
		this.wholeWordSearch = wholeWordSearch;
	}

	/**
	 * Get the whole word search flag.
	 */
	public boolean getWholeWordSearch() {
		return wholeWordSearch;
	}

	/**
	 * Set the search string.
	 */
	public void setSearchText(String searchText) {
		// A null searchText throws here. Until text is set, findNext and findPrevious return
		// false.
		searchChars = searchText.toCharArray();
		// Create lowercase array of search text.
		lowerChars = searchText.toLowerCase().toCharArray();
	}

	/**
	 * Set the letter case matching flag.
	 */
	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	/**
	 * Get the letter case matching flag.
	 */
	public boolean getMatchCase() {
		return matchCase;
	}

	/**
	 * Search forward from the last search position. Scroll to any
	 * matched string and select it. If nothing is matched until
	 * the end of the document, a subsequent search will start at
	 * the beginning again.
	 */
	public boolean findNext() {
		if (searchChars == null)
			return false;
		// Whole word search uses the word index of docAccess instead of the text buffer, and skips
		// the mutation check.
		if (wholeWordSearch)
			return findNextWholeWord();

		// Check document validity.
		if (document.getMutation() != mutationStamp)
			reset();

		// Chars match position, number of matched chars.
		int i = 0, j = 0;

		// Matches may overlap: "aa" in "aaaa" matches at 0 and then at 1.
		for (i = searchPos; i <= textLength - searchChars.length; i++) {
			if (matchCase) {
				// Check all chars at the current position.
				for (j = 0; j < searchChars.length; j++) {
					if (textBuffer[i + j] == searchChars[j]) {
						continue;
					}
					break;
				}
			} else {
				for (j = 0; j < searchChars.length; j++) {
					if (Character.toLowerCase(textBuffer[i + j]) == lowerChars[j])
						continue;
					break;
				}
			}

			if (j == searchChars.length) {
				// Found string.
				select(i, i + searchChars.length);
				// Advancing one past the start instead of past the end lets the next call find an
				// overlapping match.
				searchPos = i + 1;
				return true;
			}
		}
		// Nothing found.
		layout.clearSelection();
		// After a miss, the next call starts again at the beginning.
		searchPos = 0;
		return false;
	}

	/**
	 * Search forward from the last search position. Scroll to any
	 * matched word and select it. If nothing is matched until
	 * the end of the document, a subsequent search will start at
	 * the beginning again.
	 */
	public boolean findNextWholeWord() {
		// Count of text elements, position (index).
		int i = 0, j = 0;
		String word;
		// Blank search text counts as found and selects nothing.
		String target = new String(searchChars).trim();
		if (target.equals(""))
			// Optimize.
			return true;
		i = docAccess.getCount(2);
		// The search resumes one word after the last match, at word 0 before a match.
		for (j = wholeWordPos + 1; j < i; j++) {
			// Get the text of the word.
			word = docAccess.getText(2, j).trim();
			// Trim if punctuation specified at the end of the word.
			while (word.length() > 0 && isPunctuation(word.charAt(word.length() - 1)))
				word = word.substring(0, word.length() - 1);
			// Trim if punctuation specified at the start of the word.
			while (word.length() > 0 && isPunctuation(word.charAt(0)))
				word = word.substring(1, word.length());
			// With punctuation stripped from both ends, "(word)," compares as "word".
			if ((!matchCase && word.equalsIgnoreCase(target))
				|| (matchCase && word.equals(target))) {
				layout.selectWordByIndex(j);
				wholeWordPos = j;
				docAccess.positionToIndex(2, j);
				searchPos = docAccess.getCaretPosition(1);
				break;
			}
		}
		// j reaches i (or starts past it, in a shrunk document) only when no word matched. The
		// state is then reset so the next call starts at word 0.
		if (j >= i) {
			layout.clearSelection();
			searchPos = 0;
			wholeWordPos = -1;
			return false;
		}
		return true;
	}

	/**
	 * Check if the character passed in is one of the punctuation
	 * characters that are trimmed from words in whole word search.
	 */
	private boolean isPunctuation(char char1) {
		// Only these characters are stripped. Letters, digits, apostrophes and colons stay part of
		// the word.
		return char1 == '.' ||
			char1 == '"' ||
			char1 == ',' ||
			char1 == '!' ||
			char1 == '?' ||
			char1 == '&' ||
			char1 == '/' ||
			char1 == '|' ||
			char1 == ';' ||
			char1 == '-' ||
			char1 == '_' ||
			char1 == '+' ||
			char1 == '=' ||
			char1 == '~' ||
			char1 == '*' ||
			char1 == '+' ||
			char1 == '@' ||
			char1 == '#' ||
			char1 == '$' ||
			char1 == '^' ||
			char1 == '`' ||
			char1 == '%' ||
			char1 == '(' ||
			char1 == '{' ||
			char1 == '[' ||
			char1 == '}' ||
			char1 == ']' ||
			char1 == ')';
	}

	/**
	 * Search backward from the last search position. Scroll to any
	 * matched string and select it. If nothing is matched until
	 * the beginning of the document, a subsequent search will start at
	 * the end again.
	 */
	public boolean findPrevious() {
		if (searchChars == null)
			return false;

		// Check document validity.
		if (document.getMutation() != mutationStamp)
			reset();

		// Chars match position, number of matched chars.
		int i = 0, j = 0;

		// A position past the last start, as in a document that shrank, starts at the last start.
		for (i = Math.min(searchPos, textLength - searchChars.length); i >= 0; i--) {
			if (matchCase) {
				// Check all chars at the current position.
				for (j = 0; j < searchChars.length; j++) {
					if (textBuffer[i + j] == searchChars[j]) {
						continue;
					}
					break;
				}
			} else {
				for (j = 0; j < searchChars.length; j++) {
					if (Character.toLowerCase(textBuffer[i + j]) == lowerChars[j]) {
						continue;
					}
					break;
				}
			}

			if (j == searchChars.length) {
				// Found string.
				select(i, i + searchChars.length);
				// Moving to i - 1 lets the next backward search find a match that overlaps this
				// one.
				searchPos = i - 1;
				return true;
			}
		}

		// Nothing found.
		layout.clearSelection();
		// After a miss, the position wraps to the last start where the search text fits: text
		// length 100 and search length 4 give 96.
		searchPos = textLength - searchChars.length;
		return false;
	}

	/**
	 * Select the text between two positions of the text buffer and
	 * scroll it into view if the document has a view.
	 * @param startPos start position in the text buffer
	 * @param endPos end position in the text buffer
	 */
	private final void select(int startPos, int endPos) {
		// Node in which to place the start/end of the selection, and caret offset in it.
		DTextNode startNode = null, endNode = null;
		int startOffset = 0, endOffset = 0;

		// Find boxes and offsets.
		for (int i = 0; i < nodeCount; i++) {
			// Each node covers buffer positions from its offset up to offset plus text length,
			// exclusive for a start and inclusive for an end.
			DTextNode tn = textNodes[i];
			int offset = nodeOffsets[i];
			if (startPos >= offset && startPos < offset + tn.text.length) {
				startNode = tn;
				startOffset = startPos - offset;
			}
			if (endPos >= offset && endPos <= offset + tn.text.length) {
				endNode = tn;
				endOffset = endPos - offset;
			}
		}

		// Nothing is selected or repainted when either position lies outside all nodes.
		if (startNode != null && endNode != null) {
			TheView view = document.getDefaultView();
			// Scrolling happens only with a default view, and the selection is set either way.
			if (view != null)
				layout.scrollToBox(startNode);
			layout.selection.setRange(startNode, startOffset, endNode, endOffset);
			layout.somethingSelected = true;
			layout.docPane.reqRepaint();
		}
	}

	/**
	 * Reset time stamp and text colllection.
	 */
	private final void reset() {
		// Get fresh time stamp th make sure document is stable.
		mutationStamp = document.getMutation();
		// Create empty text buffer.
		textBuffer = new char[1024];
		textLength = 0;
		nodeOffsets = new int[16];
		textNodes = new DTextNode[16];
		nodeCount = 0;
		// Get first content box.
		DNode node = (DNode) document.getDocumentElement();
		// Without a root element, or without a box for it, the buffer stays empty.
		if (node != null) {
			CSSBox box = layout.findCSSBox(node);
			if (box != null)
				// Collect all text of this box and all children.
				collectText(box);
		}
	}

	/**
	 * Recursively collect text of this box and all children.
	 */
	private final void collectText(CSSBox box) {

		/* Only visible text boxes are added to the buffer. */
		if (!(box instanceof TextBox) || (box.css.misc & 1) == 0) {
			/* Have no text, recursively check box children. */
			for (CSSBox c = box.getFirstChild(); c != null; c = c.next)
				collectText(c);
			// Boxes other than TextBoxes with bit 1 in misc add no text themselves, only their
			// children's.
			return;
		}

		// nodeOffsets[k] is where node k's text starts in the buffer, so both arrays grow
		// together.
		if (nodeCount >= textNodes.length) {
			DTextNode[] tn = new DTextNode[textNodes.length * 2];
			System.arraycopy(textNodes, 0, tn, 0, nodeCount);
			textNodes = tn;
			int[] no = new int[textNodes.length * 2];
			System.arraycopy(nodeOffsets, 0, no, 0, nodeCount);
			nodeOffsets = no;
		}
		TextBox tb = (TextBox) box;
		textNodes[nodeCount] = (DTextNode) tb.getDomNode();
		// Example: nodes with text lengths 5 and 3 get offsets 0 and 5, leaving textLength 8.
		nodeOffsets[nodeCount] = textLength;
		nodeCount++;

		char[] newText = tb.getText();

		/* Enlarge text buffer if necessary. */
		if (textLength + newText.length >= textBuffer.length) {
			// Doubling repeats until the text fits with at least one char to spare: a buffer of
			// 1024 with 1000 used and 3000 new grows to 4096.
			int size = textBuffer.length * 2;
			while (textLength + newText.length >= size)
				size *= 2;
			char[] textBuffer_ = new char[size];
			System.arraycopy(textBuffer, 0, textBuffer_, 0, textBuffer.length);
			textBuffer = textBuffer_;
		}

		/* Add text to new buffer. */
		System.arraycopy(newText, 0, textBuffer, textLength, newText.length);
		textLength += newText.length;
	}
}
