package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * The painters of a pilot's replaced elements, kept from one build of the boxes to the next:
 * images loaded through the engine, iframes, the toolkit's form controls and components.
 * Counts the images still loading.
 */
class ObjectPool {
    private static final int HEIGHT = DOM.attrId("height");

    /** Gets an image once it has loaded. */
    interface ImageTarget {
        void imageLoaded(Image image);
    }

    private final ThePilot pilot;
    private final Hashtable painters = new Hashtable();
    /** The elements given a painter in the current build. */
    private Hashtable created;
    private int outstanding;
    private boolean stopped;

    ObjectPool(ThePilot pilot) {
        this.pilot = pilot;
    }

    void beginCreating() {
        created = new Hashtable();
    }

    /** The painter of the element: kept from before, or made for it; null for none. */
    ObjectPainter createEmbeddedObjectPainter(DElement elem, CSSBox box) {
        ObjectPainter op = (ObjectPainter) painters.get(elem);
        if (op == null) {
            if (elem.tagId == CSSBox.TAG_IMG
                    || elem instanceof DInputElement && ((DInputElement) elem).getType().equals("image")) {
                op = new ImagePainter(elem);
            } else if (elem.tagId == DOM.IFRAME) {
                op = new IFramePainter(pilot, elem);
            } else if (pilot.getCSSLayout().docPane != null) {
                op = pilot.getCSSLayout().docPane.createPainter(elem);
            }
            if (op == null) {
                return null;
            }
            painters.put(elem, op);
        }
        if (created != null) {
            created.put(elem, op);
        }
        return op;
    }

    /** Disposes of the painters whose elements got none in this build. */
    void endCreating() {
        for (Enumeration e = painters.keys(); e.hasMoreElements(); ) {
            Object elem = e.nextElement();
            if (!created.containsKey(elem)) {
                ((ObjectPainter) painters.remove(elem)).dispose();
            }
        }
        created = null;
    }

    ObjectPainter getNodePainter(DElement elem) {
        return (ObjectPainter) painters.get(elem);
    }

    void dispose() {
        stopped = true;
        for (Enumeration e = painters.elements(); e.hasMoreElements(); ) {
            ((ObjectPainter) e.nextElement()).dispose();
        }
        painters.clear();
    }

    void stopImageLoading() {
        stopped = true;
    }

    void fireOutstandingImagesEvent() {
        pilot.firePropertyChange("outstandingImages", null, String.valueOf(outstanding));
    }

    /** Loads the image in the background; the target gets it, unless it cannot be read. */
    void loadImage(final String url, final ImageTarget target) {
        if (stopped || !pilot.canLoadImages()) {
            return;
        }
        synchronized (this) {
            outstanding++;
        }
        Thread t = new Thread("image " + url) {
            public void run() {
                Image image = null;
                try {
                    InputStream in = pilot.getUrlMaster().createLoader(url).getInputStream();
                    try {
                        image = ImageIO.read(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    if (ice.debug.Debug.ex) {
                        ice.debug.Debug.ex(e);
                    }
                }
                synchronized (ObjectPool.this) {
                    outstanding--;
                }
                if (image != null && !stopped) {
                    target.imageLoaded(image);
                }
                fireOutstandingImagesEvent();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * An IMG: the image at its own size, or at the width and height of its attributes (one of
     * them keeps the image's proportions); an empty frame until the image is there.
     */
    private final class ImagePainter implements ObjectPainter, ImageTarget {
        private final DElement elem;
        private Image image;
        private int width, height;

        ImagePainter(DElement elem) {
            this.elem = elem;
            load();
        }

        private void load() {
            String src = elem.getAttribute(102);
            if (src != null) {
                loadImage(elem.doc.resolveUrl(src), this);
            }
        }

        /** Once the image is there, the page is built again at its size. */
        public void imageLoaded(Image image) {
            CSSLayout layout = pilot.getCSSLayout();
            synchronized (layout.getLock()) {
                this.image = image;
            }
            elem.doc.mutate();
            layout.validateLayout();
        }

        private int attr(int id) {
            String s = elem.getAttribute(id);
            return s == null ? -1 : CSSUtil.parseInt(s.trim(), -1);
        }

        public int getPrefWidth() {
            int w = attr(119), h = attr(HEIGHT);
            if (w < 0 && image != null) {
                w = h < 0 ? image.getWidth(null) : h * image.getWidth(null) / Math.max(1, image.getHeight(null));
            }
            return Math.max(w, 0);
        }

        public int getPrefHeight() {
            int w = attr(119), h = attr(HEIGHT);
            if (h < 0 && image != null) {
                h = w < 0 ? image.getHeight(null) : w * image.getHeight(null) / Math.max(1, image.getWidth(null));
            }
            return Math.max(h, 0);
        }

        public void setPainterSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void draw(Graphics g) {
            if (image != null) {
                g.drawImage(image, 0, 0, width, height, null);
            } else if (width > 0 && height > 0) {
                g.setColor(Color.gray);
                g.drawRect(0, 0, width - 1, height - 1);
            }
        }

        public void onElementAttrChange(DElement element, DAttr attr) {
            if (attr != null && attr.id == 102) {
                image = null;
                load();
            }
            elem.doc.mutate();
            pilot.getCSSLayout().validateLayout();
        }

        public void setBox(ObjectBox box) {
        }

        public void dispose() {
            image = null;
        }
    }
}
