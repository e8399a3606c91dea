package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
public class DStyleSheet {
}
