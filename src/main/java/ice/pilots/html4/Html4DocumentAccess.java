package ice.pilots.html4;

import ice.storm.DocPane;

/**
 * Reads the text of the pilot's document by unit (1 character, 2 word, 3 sentence; 0 the whole
 * document where a count or selection takes it) and moves the caret and the selection.
 */
public class Html4DocumentAccess {

    private final ThePilot pilot;
    private final CSSLayout layout;

    public Html4DocumentAccess(ThePilot pilot) {
        this.pilot = pilot;
        layout = pilot.getCSSLayout();
    }

    public int getCount(int type) {
        return layout.getCount(type);
    }

    /** The text of the unit with the index, counted from the start of the document. */
    public String getText(int type, int index) {
        return layout.getText(type, index, false);
    }

    public int getCaretPosition(int type) {
        return layout.getCaretPosition(type);
    }

    public void positionToIndex(int type, int index) {
        layout.positionToIndex(type, index);
    }

    /** Selects the word (2) at a point of the pane, or the whole document (0). */
    public void setSelection(int type, int x, int y) {
        DocPane pane = pilot.getDocPane();
        if (type == 2) {
            layout.selectWord(x, y, pane.getScrollX(), pane.getScrollY());
        }
        else if (type == 0) {
            layout.selectAll();
        }
    }
}
