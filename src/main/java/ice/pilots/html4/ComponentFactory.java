package ice.pilots.html4;

/**
 * Makes the components of one toolkit: the document pane and the form controls. ThePilot loads
 * the toolkit's factory as ice.pilots.html4.<toolkit>.TheFactory.
 */
public abstract class ComponentFactory {

    /**
     * The mouse button a property names: "left" 0, "right" 1, "none" -1, or a number; def when
     * the value is null or not one of these.
     */
    public static int parseButton(String s, int def) {
        if (s == null) {
            return def;
        }
        s = s.trim();
        if (s.equalsIgnoreCase("left")) {
            return 0;
        }
        if (s.equalsIgnoreCase("right")) {
            return 1;
        }
        if (s.equalsIgnoreCase("none")) {
            return -1;
        }
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    protected abstract DocPaneXml createDocPane();

    /**
     * The painter of a form control (INPUT, SELECT, TEXTAREA), a component of the pane; null for
     * an element the toolkit shows no control for.
     */
    protected abstract ObjectPainter createControl(DocPaneXml pane, DElement elem);

    String getMedia() {
        return "screen";
    }

    void dispose() {
    }
}
