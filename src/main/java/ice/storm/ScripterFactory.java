package ice.storm;

import java.util.Enumeration;

/**
 * Makes the scripters, one kind for each scripter id (the text before ':' in a code location).
 */
public interface ScripterFactory {

    /** Null when no scripter is known for the id. */
    ScripterInfo getScripterInfo(String scripterId);

    Enumeration getAllScripterInfos();

    /** Null when the id is unknown, its scripter disabled or not loadable. */
    Scripter createScripter(String scripterId);
}
