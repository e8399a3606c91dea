package ice.storm;

/**
 * A scripter class and its id; a disabled scripter is not made.
 */
public class ScripterInfo {

    final String className;
    boolean enabled = true;

    ScripterInfo(String className) {
        this.className = className;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
