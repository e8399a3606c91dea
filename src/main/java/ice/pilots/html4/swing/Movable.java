package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectBox;

/** A form control component that follows its box. */
interface Movable {
    ObjectBox getBox();
    void syncDom(int x, int y, boolean visible);
}
