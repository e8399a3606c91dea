package ice.pilots.html4;

/**
 * A user interface event: mouse, key and focus events, with the pointer position in the
 * document and the scroll position of the pane.
 */
public class DOMUIEvent extends DOMEvent {

    /** The click count of a mouse press. */
    int detail;
    DNode relatedNode;
    /** For an area of an image map, the node after the map. */
    DNode nodeAfterMap;
    private int posX;
    private int posY;
    int scrollX;
    int scrollY;

    DOMUIEvent(int typeId) {
        super(typeId);
    }

    void copyUIDataFrom(DOMUIEvent e) {
        detail = e.detail;
        posX = e.posX;
        posY = e.posY;
        scrollX = e.scrollX;
        scrollY = e.scrollY;
        systemEvent = e.systemEvent;
    }

    int getPosX() {
        return posX;
    }

    int getPosY() {
        return posY;
    }

    void setPosX(int x) {
        posX = x;
    }

    void setPosY(int y) {
        posY = y;
    }

    int getScrollX() {
        return scrollX;
    }

    int getScrollY() {
        return scrollY;
    }
}
