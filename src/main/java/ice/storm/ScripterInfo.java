package ice.storm;

/**
 * A scripter class and the ids that name it.
 */
public class ScripterInfo {

    final String className;

    ScripterInfo(String className) {
        this.className = className;
    }

    /**
     * StormBase.unloadAllScripters disables the infos as it drops their scripters; the next
     * lookup of an id makes a new scripter, so there is nothing to keep.
     */
    public void setEnabled(boolean enabled) {
    }
}
