package ice.pilots.html4;

/**
 * What scripts call on the document beside its W3C interfaces.
 */
public interface ScriptDownload {

    /** Reads the URL off the caller's thread, then calls the script function with its text. */
    void startDownload(String url, Object callback);
}
