package ice.pilots.html4;

/** Skeleton: filled by the selection and text access issue. */
public class Html4DocumentAccess {
    public Html4DocumentAccess(ThePilot pilot) { throw new UnsupportedOperationException("skeleton"); }
    int getCaretPosition(int type) { throw new UnsupportedOperationException("skeleton"); }
    int getCount(int type) { throw new UnsupportedOperationException("skeleton"); }
    String getText(int type, int index) { throw new UnsupportedOperationException("skeleton"); }
    void positionToIndex(int type, int index) { throw new UnsupportedOperationException("skeleton"); }
    public void setSelection(int type, int x, int y) { throw new UnsupportedOperationException("skeleton"); }
}
