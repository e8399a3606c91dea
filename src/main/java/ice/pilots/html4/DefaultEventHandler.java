package ice.pilots.html4;

/** Skeleton: filled by the links and forms issue. */
public interface DefaultEventHandler {
}
