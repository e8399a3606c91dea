package ice.storm;

/** Gives a test's pilot its engine and viewport, as StormBase does before init. */
public class PilotAccess {

    public static void attach(Pilot pilot, StormBase base, Viewport viewport) {
        pilot.base = base;
        pilot.viewport = viewport;
    }
}
