/*
 * Lays the pilot's component over the inside of a viewport's container and sizes the container
 * from it, reading the viewport's component field on every call so that a removed or restored
 * component is followed.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a viewport's container: the pilot's component fills it.
 */
public class ViewportLayoutManager implements LayoutManager {

    private final Viewport viewport;

    public ViewportLayoutManager(Viewport viewport) {
        this.viewport = viewport;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Component c = viewport.component;
        // With no component shown, only the insets count: insets of 2 on every side give 4 by 4.
        Dimension size = c != null ? c.getPreferredSize() : new Dimension();
        Insets insets = parent.getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension();
    }

    public void layoutContainer(Container parent) {
        Component c = viewport.component;
        if (c != null) {
            Insets insets = parent.getInsets();
            // The component takes the container's size less its insets: a 400 by 300 container
            // with insets of 5 gives bounds 5, 5, 390, 290.
            c.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                    parent.getHeight() - insets.top - insets.bottom);
        }
    }
}
