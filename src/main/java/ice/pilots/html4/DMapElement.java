package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;

/**
 * A MAP element: a client-side image map.
 */
public class DMapElement extends DElement {

    DMapElement(DDocument doc, String name) {
        super(doc, DOM.MAP, name);
    }

    HTMLCollection getAreas() {
        return (DNodeList) getElementsByTagName("area");
    }
}
