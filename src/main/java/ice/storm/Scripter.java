package ice.storm;

/**
 * Runs the scripts of one language for every viewport of a StormBase.
 */
public interface Scripter {

    void init(StormBase base);

    /** Runs a "language:code" location in the viewport. */
    void evalCodeLocation(Viewport viewport, String location);

    Object eval(Viewport viewport, String script, String scriptType, int lineNumber);

    boolean evalEventHandler(Viewport viewport, DynamicObject thisObject, Object handler, DynamicObject event);

    void evalCallback(Viewport viewport, Object callback, Object[] args);

    void suspend();

    void resume();

    void dispose();
}
