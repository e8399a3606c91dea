package ice.pilots.html4;

/**
 * The floats of one block formatting context, in the coordinates of its root box: where they
 * are, what room they leave a line, where clearing ends. ox and oy are the origin of the box
 * being laid out.
 */
class FloatManager {
    private final int left, right;
    int ox, oy;
    private int n;
    private int[] fx = new int[4], fy = new int[4], fw = new int[4], fh = new int[4];
    private boolean[] fleft = new boolean[4];
    private FloatBox firstFloat, lastFloat;
    private int flowEnd;

    FloatManager(int left, int right) {
        this.left = left;
        this.right = right;
    }

    /** The right edge of the left floats beside y to y + h. */
    int leftEdge(int y, int h) {
        int e = left;
        for (int i = 0; i < n; i++) {
            if (fleft[i] && fy[i] < y + Math.max(h, 1) && fy[i] + fh[i] > y) {
                e = Math.max(e, fx[i] + fw[i]);
            }
        }
        return e;
    }

    /** The left edge of the right floats beside y to y + h. */
    int rightEdge(int y, int h) {
        int e = right;
        for (int i = 0; i < n; i++) {
            if (!fleft[i] && fy[i] < y + Math.max(h, 1) && fy[i] + fh[i] > y) {
                e = Math.min(e, fx[i]);
            }
        }
        return e;
    }

    /** The first float bottom below y, or y. */
    int nextY(int y) {
        int next = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (fy[i] + fh[i] > y) {
                next = Math.min(next, fy[i] + fh[i]);
            }
        }
        return next == Integer.MAX_VALUE ? y : next;
    }

    /** The y below the floats of the side (CSSBox.LEFT, RIGHT or BOTH). */
    int clearY(int y, int side) {
        for (int i = 0; i < n; i++) {
            if (side == CSSBox.BOTH || fleft[i] == (side == CSSBox.LEFT)) {
                y = Math.max(y, fy[i] + fh[i]);
            }
        }
        return y;
    }

    /**
     * Places the float at y or below, no higher than earlier floats, where it fits between
     * minX and maxX; sets its ox and oy in these coordinates.
     */
    void place(FloatBox fb, int y, int minX, int maxX) {
        boolean isLeft = fb.css.floating != CSSBox.RIGHT;
        if (n > 0) {
            y = Math.max(y, fy[n - 1]);
        }
        if (fb.css.clear == CSSBox.LEFT || fb.css.clear == CSSBox.RIGHT || fb.css.clear == CSSBox.BOTH) {
            y = clearY(y, fb.css.clear);
        }
        while (true) {
            int l = Math.max(minX, leftEdge(y, fb.height)), r = Math.min(maxX, rightEdge(y, fb.height));
            int below = nextY(y);
            if (r - l >= fb.width || below == y) {
                fb.ox = isLeft ? l : r - fb.width;
                break;
            }
            y = below;
        }
        fb.oy = y;
        if (n == fx.length) {
            fx = grow(fx);
            fy = grow(fy);
            fw = grow(fw);
            fh = grow(fh);
            boolean[] b = new boolean[n * 2];
            System.arraycopy(fleft, 0, b, 0, n);
            fleft = b;
        }
        fx[n] = fb.ox;
        fy[n] = y;
        fw[n] = fb.width;
        fh[n] = fb.height;
        fleft[n++] = isLeft;
        fb.nextFloat = null;
        if (lastFloat == null) {
            firstFloat = fb;
        } else {
            lastFloat.nextFloat = fb;
        }
        lastFloat = fb;
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** The bottom of the flow of the box laid out last. */
    void setFlowEnd(int y) {
        flowEnd = y;
    }

    /** The height the floats still take below the end of the flow. */
    int skipTill(int width) {
        return Math.max(0, clearY(flowEnd, CSSBox.BOTH) - flowEnd);
    }

    CSSBox getFirstFloater() {
        return firstFloat;
    }
}
