package ice.storm;

/**
 * Visits a viewport and its descendants (Viewport.iterate).
 */
public interface ViewportVisitor {

    void visit(Viewport viewport);
}
