package ice.storm;

import java.util.Enumeration;

/**
 * Makes the pilot for a content type.
 */
public interface PilotFactory extends ScripterFactory {

    /** Null when no pilot can be made for the type. */
    Pilot createPilot(String contentType);

    /** The pilot for the loader's content type. */
    Pilot createPilot(ContentLoader loader);

    Enumeration getAllPilotInfos();

    /** Whether the pilot can show the content too (the loader's type, else contentType). */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);
}
