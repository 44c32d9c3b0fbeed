package sync;

/**
 * Marks an element whose copy from the server replaces a cached one of the same version.
 */
public interface SyncElement {
}
