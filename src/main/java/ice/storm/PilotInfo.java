package ice.storm;

import java.util.Vector;

/**
 * A pilot class and the content types the factory's table gives it.
 */
public class PilotInfo {

    final String className;
    final Vector types = new Vector();

    PilotInfo(String className) {
        this.className = className;
    }

    public boolean isSupportedContentType(String contentType) {
        String[] keys = keysOf(contentType);
        for (int i = 0; i < keys.length; i++)
            if (types.contains(keys[i]))
                return true;
        return false;
    }

    /**
     * The table keys that may name the pilot of a content type, best first: the type without its
     * parameters, in lower case ("image/png"), its major type ("image/*") and "*".
     */
    static String[] keysOf(String contentType) {
        String type = contentType == null ? "" : contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        type = type.trim().toLowerCase();
        int slash = type.indexOf('/');
        if (slash < 0)
            return new String[] {type, "*"};
        return new String[] {type, type.substring(0, slash) + "/*", "*"};
    }
}
