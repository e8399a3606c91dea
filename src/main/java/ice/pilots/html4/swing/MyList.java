package ice.pilots.html4.swing;

import javax.swing.JList;

/** Skeleton: filled by the Swing toolkit issue. */
class MyList extends JList {
    MyList(DocView view) { throw new UnsupportedOperationException("skeleton"); }
}
