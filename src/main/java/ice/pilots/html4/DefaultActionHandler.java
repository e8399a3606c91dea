package ice.pilots.html4;

/** Skeleton: filled by the links and forms issue. */
class DefaultActionHandler implements DefaultEventHandler {
    DefaultActionHandler(ThePilot pilot) { }
}
