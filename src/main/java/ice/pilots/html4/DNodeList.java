package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A list of nodes, taken when it is asked for.
 */
public class DNodeList implements NodeList, HTMLCollection {

    private final Vector nodes = new Vector();

    void add(DNode node) {
        nodes.addElement(node);
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    /** The first element with the id, else the first with the name. */
    public Node namedItem(String name) {
        Node byName = null;
        for (int i = 0; i < nodes.size(); i++) {
            DElement e = (DElement) nodes.elementAt(i);
            if (name.equals(e.getAttribute(50))) {  // id
                return e;
            }
            if (byName == null && name.equals(e.getAttribute(63))) {  // name
                byName = e;
            }
        }
        return byName;
    }
}
