package ice.storm;

/**
 * An object that scripts see: the document, its nodes and its events.
 */
public interface DynamicObject {
}
