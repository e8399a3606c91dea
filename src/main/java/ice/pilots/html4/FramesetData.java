package ice.pilots.html4;

import ice.storm.Viewport;

/** Skeleton: filled by the frames issue. */
class FramesetData {
    FramesetData(ThePilot pilot) { throw new UnsupportedOperationException("skeleton"); }
    boolean addFramesetChild(Viewport vp, FramesDivider div) { throw new UnsupportedOperationException("skeleton"); }
    void beginFrameset(DElement fs, int[] rows, int[] rowTypes, int[] cols, int[] colTypes, FramesDivider div, String name) { throw new UnsupportedOperationException("skeleton"); }
    void dispose() { throw new UnsupportedOperationException("skeleton"); }
    void endFrameset() { throw new UnsupportedOperationException("skeleton"); }
    void sendFramesetOnload() { throw new UnsupportedOperationException("skeleton"); }
    void updateFramesetInfo(DElement fs, int[] rows, int[] rowTypes, int[] cols, int[] colTypes) { throw new UnsupportedOperationException("skeleton"); }
}
