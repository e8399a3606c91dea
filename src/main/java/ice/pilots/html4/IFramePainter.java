package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * An IFRAME: a child viewport that loads its src, shown at the element's box. Its container is
 * a panel over the page's pane in the viewport's container, cut to the visible part of the
 * pane; each paint of the page moves it with the box.
 */
class IFramePainter implements ObjectPainter {
    private static final int HEIGHT = DOM.attrId("height");

    private final ThePilot pilot;
    private final DElement elem;
    private final Viewport vp;
    /** Holds the viewport's container, so that only the visible part shows. */
    private final Panel clip = new Panel(null);
    private final Panel view = new Panel();
    private ObjectBox box;

    IFramePainter(ThePilot pilot, DElement elem) {
        this.pilot = pilot;
        this.elem = elem;
        String name = elem.getAttribute(63);
        vp = new Viewport(pilot.getStorm(), name != null && name.length() == 0 ? null : name);
        vp.setFrameArrayMember();
        String[] props = {"scrolling", "marginwidth", "marginheight"};
        int[] ids = {97, 58, 57};
        for (int i = 0; i < ids.length; i++) {
            String value = elem.getAttribute(ids[i]);
            if (value != null) {
                vp.setProperty(props[i], value);
            }
        }
        view.setLayout(new ViewportLayoutManager(vp));
        clip.add(view);
        vp.setContainer(view);
        pilot.getPilotViewport().addChild(vp);
        load();
    }

    /** Pages from history do not load their frames, as in a frameset. */
    private void load() {
        StormBase storm = pilot.getStorm();
        storm.clearViewportContent("text/html", vp);
        String src = elem.getAttribute(102);
        if (src != null && src.length() > 0 && !pilot.isFromHistory) {
            ContentLoader loader = pilot.getUrlMaster().createLoader(elem.doc.resolveUrl(src));
            loader.setReferer(elem.doc.getBaseUrl());
            storm.renderViewportContent(loader, vp);
        }
    }

    private int attr(int id, int def) {
        String s = elem.getAttribute(id);
        return s == null ? def : Math.max(0, CSSUtil.parseInt(s, def));
    }

    public int getPrefWidth() {
        return attr(119, 300);
    }

    public int getPrefHeight() {
        return attr(HEIGHT, 150);
    }

    public void setPainterSize(int width, int height) {
        view.setSize(width, height);
        view.validate();
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        Container container = pilot.getViewportContainer();
        if (box != null && container != null && clip.getParent() != container) {
            container.add(clip, 0);
        }
    }

    /** Puts the panel where the box is in the pane, less the part scrolled out of it. */
    public void draw(Graphics g) {
        DocPaneXml pane = (DocPaneXml) pilot.getDocPane();
        if (box == null || pane == null) {
            return;
        }
        Component pc = pane.getPaneComponent();
        Point p = new Point(box.css.border_left_width + box.css.padding_left - pane.getScrollX(),
            box.css.border_top_width + box.css.padding_top - pane.getScrollY());
        box.findAbsolutePosition(p);
        Rectangle shown = new Rectangle(p.x, p.y, view.getWidth(), view.getHeight())
            .intersection(new Rectangle(0, 0, pane.getPaneWidth(), pane.getPaneHeight()));
        clip.setVisible(box.checkIfVisible() && !shown.isEmpty());
        clip.setBounds(pc.getX() + shown.x, pc.getY() + shown.y, shown.width, shown.height);
        view.setLocation(p.x - shown.x, p.y - shown.y);
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        if (attr != null && attr.id == 102) {
            load();
        }
    }

    public void dispose() {
        Container parent = clip.getParent();
        if (parent != null) {
            parent.remove(clip);
        }
    }
}
