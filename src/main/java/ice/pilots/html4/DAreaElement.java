package ice.pilots.html4;

/**
 * An AREA of a client-side image map.
 */
public class DAreaElement extends DElement {

    DAreaElement(DDocument doc, String name) {
        super(doc, DOM.AREA, name);
    }
}
