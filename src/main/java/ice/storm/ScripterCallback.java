package ice.storm;

/**
 * What the host gives the scripters (StormBase.setScripterCallback).
 */
public interface ScripterCallback {

    /** A script in the viewport failed; the message names the error, the source and the line. */
    void scriptError(Viewport viewport, String message);
}
