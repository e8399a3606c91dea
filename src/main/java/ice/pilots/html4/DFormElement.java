package ice.pilots.html4;

/**
 * A FORM element.
 */
public class DFormElement extends DElement {

    DFormElement(DDocument doc, String name) {
        super(doc, DOM.FORM, name);
    }
}
