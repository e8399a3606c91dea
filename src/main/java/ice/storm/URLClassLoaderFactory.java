package ice.storm;

/**
 * Gives the class loaders that pilots and scripters are loaded with; DefaultFactory loads them
 * from the engine's own class path.
 */
public interface URLClassLoaderFactory {
}
