package ice.storm;

/**
 * The scrolling pane a pilot shows its document in.
 */
public interface DocPane {

    int getPaneWidth();

    int getPaneHeight();

    int getScrollX();

    int getScrollY();

    void setScrollPosition(int x, int y);

    /** A java.awt.Cursor type. */
    void setCursor(int cursorType);
}
