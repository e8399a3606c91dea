package ice.pilots.html4.awt;

import ice.pilots.html4.ObjectBox;

/**
 * A form control component in the DocPanel that follows its box.
 */
interface Movable {

    ObjectBox getBox();

    /** Moves the control to a point of the panel and shows or hides it. */
    void syncDom(int x, int y, boolean visible);
}
