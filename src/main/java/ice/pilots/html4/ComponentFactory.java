package ice.pilots.html4;

/** Skeleton: filled by the AWT view issue. */
public abstract class ComponentFactory {
    public static int parseButton(String s, int def) { throw new UnsupportedOperationException("skeleton"); }
    abstract DocPaneXml createDocPane();
    abstract void dispose();
    abstract String getMedia();
}
