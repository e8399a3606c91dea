package ice.storm;

/**
 * What the host gives the scripters (StormBase.setScripterCallback).
 */
public interface ScripterCallback {
}
