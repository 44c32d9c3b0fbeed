package device;

/**
 * Marks a node that comes from the storage devices' cache; it can be opened only once that cache
 * has loaded.
 */
public interface SharedItem {
}
