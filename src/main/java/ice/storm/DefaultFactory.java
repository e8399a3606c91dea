/*
 * Reads the DefaultFactory.properties resource into three tables when loadDefaultResources runs.
 * Keys starting with "scripter." map a scripter id to a ScripterInfo. Every other key maps a
 * content type to a pilot class name, and each class gets one PilotInfo that collects its types.
 * Pilots and scripters are then made by reflection through the no-argument constructor, and a
 * missing entry or a failed construction gives null.
 */
package ice.storm;

import ice.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Makes pilots and scripters by class name from the table DefaultFactory.properties.
 */
public class DefaultFactory implements PilotFactory, URLClassLoaderFactory {

    /** Content type key to pilot class name. */
    private final Hashtable pilotClasses = new Hashtable();
    /** Pilot class name to PilotInfo. */
    private final Hashtable pilotInfos = new Hashtable();
    /** Scripter id to ScripterInfo; the ids of one class share one info, so one scripter. */
    private final Hashtable scripterInfos = new Hashtable();

    /**
     * Must run before the lookups; until then the tables are empty, so createPilot and
     * createScripter return null.
     */
    public void loadDefaultResources() {
        Properties table = new Properties();
        try {
            InputStream in = DefaultFactory.class.getResourceAsStream("DefaultFactory.properties");
            try {
                table.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The error is traced, and the loop below still runs over whatever entries were read,
            // possibly none.
            Debug.ex(e);
        }
        for (Enumeration e = table.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Trimmed so that trailing whitespace in the value does not become part of the class
            // name given to Class.forName.
            String className = table.getProperty(key).trim();
            if (key.startsWith("scripter.")) {
                ScripterInfo info = null;
                // Looks for an existing info with the same class name, so that two ids naming one
                // class share one ScripterInfo.
                for (Enumeration i = scripterInfos.elements(); i.hasMoreElements() && info == null; ) {
                    ScripterInfo other = (ScripterInfo) i.nextElement();
                    if (other.className.equals(className))
                        info = other;
                }
                // substring(9) drops the nine-character "scripter." prefix, so "scripter.js" is
                // stored under the id "js".
                scripterInfos.put(key.substring(9), info != null ? info : new ScripterInfo(className));
            } else {
                pilotClasses.put(key, className);
                // One PilotInfo per class name, and its types gets every content type key that
                // names that class.
                PilotInfo info = (PilotInfo) pilotInfos.get(className);
                if (info == null) {
                    info = new PilotInfo(className);
                    pilotInfos.put(className, info);
                }
                info.types.addElement(key);
            }
        }
    }

    private String pilotClassOf(String contentType) {
        // The keys are tried in the order keysOf gives them, and the first one with a class wins.
        String[] keys = PilotInfo.keysOf(contentType);
        for (int i = 0; i < keys.length; i++) {
            String className = (String) pilotClasses.get(keys[i]);
            if (className != null)
                return className;
        }
        return null;
    }

    public Pilot createPilot(String contentType) {
        return (Pilot) create(pilotClassOf(contentType));
    }

    public Pilot createPilot(ContentLoader loader) {
        return createPilot(loader.getContentType());
    }

    /** A pilot of a disabled type supports it only when it is the disabled pilot. */
    public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
        // When a loader is given, its content type is used and the contentType argument is
        // ignored.
        String type = loader != null ? loader.getContentType() : contentType;
        if (type != null && !pilot.base.isMimeTypeEnabled(type))
            type = "application/disabled";
        // Class names must match exactly, so a subclass of the mapped pilot does not count as
        // supporting the type.
        return pilot.getClass().getName().equals(pilotClassOf(type));
    }

    public Enumeration getAllPilotInfos() {
        return pilotInfos.elements();
    }

    public ScripterInfo getScripterInfo(String scripterId) {
        return (ScripterInfo) scripterInfos.get(scripterId);
    }

    public Enumeration getAllScripterInfos() {
        return scripterInfos.elements();
    }

    public Scripter createScripter(String scripterId) {
        ScripterInfo info = getScripterInfo(scripterId);
        return info == null ? null : (Scripter) create(info.className);
    }

    /** Null when the class is missing or cannot be made. */
    private static Object create(String className) {
        if (className == null)
            return null;
        try {
            // Needs a public or accessible no-argument constructor.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            if (Debug.ex)
                Debug.ex(e);
        } catch (LinkageError e) {
            if (Debug.ex)
                Debug.ex(e);
        }
        return null;
    }
}
