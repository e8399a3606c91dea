package ice.pilots.html4;

import java.awt.event.ComponentAdapter;

/** Skeleton: filled by the frames issue. */
class OnresizeListener extends ComponentAdapter {
    OnresizeListener(DElement fs, DDocument doc) { throw new UnsupportedOperationException("skeleton"); }
}
