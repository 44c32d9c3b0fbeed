package child;

/**
 * Marks an item whose children are listed through it.
 */
public interface ChildSource {
}
