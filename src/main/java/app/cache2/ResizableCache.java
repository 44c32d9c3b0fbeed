package app.cache2;

/**
 * A backend whose byte limit can change at runtime and which may fall back to a parent cache.
 */
public interface ResizableCache extends CacheBackend {

	/** Returns the maximum cache size in bytes. */
	long getMaxSize();

	/** Sets the maximum cache size in bytes. */
	void setMaxSize(long maxSizeBytes);
	
	/** Sets the cache that is consulted on misses. */
	void setParent(AbstractCache parent);

}
