package sync;

/**
 * An element whose newer version is merged into it rather than replacing it.
 */
public interface Mergeable {
	VersionedElement merge(VersionedElement latest);
}
