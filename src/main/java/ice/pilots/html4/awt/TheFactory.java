/*
 * Chooses, for each form element of a document, the AWT control that displays it, and makes
 * DocView the document pane. createControl tests the element's class, then the input type or the
 * select's size and multiple flag. It returns the new control, or null when the element gets none.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectPainter;

/**
 * The AWT toolkit: DocView panes, and AWT controls for the form elements.
 */
public class TheFactory extends ComponentFactory {

    protected DocPaneXml createDocPane() {
        return new DocView(this);
    }

    /** Hidden and file inputs get no control (an image input is an image of the pool). */
    protected ObjectPainter createControl(DocPaneXml pane, DElement elem) {
        // The pane is cast to DocView, the type this factory's createDocPane makes.
        DocView view = (DocView) pane;
        if (elem instanceof DInputElement) {
            DInputElement input = (DInputElement) elem;
            String type = input.getType();
            if (type.equals("checkbox") || type.equals("radio")) {
                return new FormCheckbox(view, input);
            }
            if (type.equals("submit") || type.equals("reset") || type.equals("button")) {
                return new FormButton(view, input);
            }
            if (type.equals("hidden") || type.equals("file")) {
                return null;
            }
            // Every other input type, including text, password and any type not named above, falls
            // through to a text field.
            return new FormInputText(view, input);
        }
        if (elem instanceof DTextAreaElement) {
            return new FormTextArea(view, (DTextAreaElement) elem);
        }
        if (elem instanceof DSelectElement) {
            DSelectElement select = (DSelectElement) elem;
            String size = select.getAttribute("size");
            // Example: multiple, or a size of "3", gives a FormList, while a missing size or " 1 "
            // gives a FormChoice. Since only the text "1" is compared, a size of "0" or "abc" also
            // makes a list.
            if (select.getMultiple() || size != null && !size.trim().equals("1")) {
                return new FormList(view, select);
            }
            return new FormChoice(view, select);
        }
        // Any other element gets no control.
        return null;
    }
}
