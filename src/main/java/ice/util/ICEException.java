package ice.util;

import java.io.IOException;

/**
 * A failure of the engine, told by its area, its kind and its severity.
 */
public class ICEException extends IOException {

    public final int area;
    public final int kind;
    public final int severity;

    public ICEException(int area, int kind, int severity) {
        super("ICEException " + area + "." + kind + " (severity " + severity + ")");
        this.area = area;
        this.kind = kind;
        this.severity = severity;
    }
}
