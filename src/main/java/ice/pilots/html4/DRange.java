package ice.pilots.html4;

/**
 * A range of the document: the selection. Offsets count characters in text nodes and children
 * in other nodes.
 */
public class DRange {

    DNode startContainer;
    int startOffset;
    DNode endContainer;
    int endOffset;

    void setRange(DNode start, int startOff, DNode end, int endOff) {
        startContainer = start;
        startOffset = startOff;
        endContainer = end;
        endOffset = endOff;
    }

    void empty() {
        setRange(null, 0, null, 0);
    }

    /** The text of the text nodes inside the range, in document order. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (startContainer == null) {
            return "";
        }
        for (DNode n = startContainer; n != null; n = n.following(null)) {
            if (n instanceof DTextNode) {
                char[] text = ((DTextNode) n).text;
                int from = (n == startContainer) ? Math.min(startOffset, text.length) : 0;
                int to = (n == endContainer) ? Math.min(endOffset, text.length) : text.length;
                if (to > from) {
                    sb.append(text, from, to - from);
                }
            }
            if (n == endContainer) {
                break;
            }
        }
        return sb.toString();
    }
}
