package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectPainter;
import ice.util.JavaVersion;

import java.awt.Component;

/**
 * The Swing toolkit: the AWT toolkit's pane and form controls, with Swing controls for selects.
 */
public class TheFactory extends ice.pilots.html4.awt.TheFactory {

    protected DocPaneXml createDocPane() {
        return new DocView(this);
    }

    /** A select with multiple or a size above 1 is a list of size rows, 4 when not given. */
    protected ObjectPainter createControl(DocPaneXml pane, DElement elem) {
        if (!(elem instanceof DSelectElement)) {
            return super.createControl(pane, elem);
        }
        DocView view = (DocView) pane;
        DSelectElement select = (DSelectElement) elem;
        int size;
        try {
            size = Integer.parseInt(select.getAttribute("size").trim());
        }
        catch (RuntimeException e) {
            size = 0;
        }
        ObjectPainter control;
        if (select.getMultiple() || size > 1) {
            control = new FormSelectList(view, select, size > 1 ? size : 4);
        }
        else if (JavaVersion.isV14orGreater()) {
            control = new FormSelectChoice(view, select);
        }
        else {
            control = new FormSelectChoicePre14(view, select);
        }
        view.watch((Component) control, select);
        return control;
    }
}
