/*
 * Persistent blob cache keyed by BlobId, backed by a disk cache wrapped in SafeCache. With
 * allowUnsigned left false by the constructor, put silently drops blobs without per-piece keys,
 * and get hides any such blob already on disk, returning null as for a miss.
 */
package blobs;

import app.cache5.DiskCache;
import app.solrira.FileException;
import app.solrira.NoOpErrorHandler;
import app.solrira.SafeCache;
import java.io.File;

public final class BlobStore {

	
	public SafeCache<BlobId, Blob> cache;
	private boolean allowUnsigned;
	
	public BlobStore(File directory) throws InterruptedException, FileException {
		DiskCache<BlobId, Blob> diskCache = new DiskCache(new NoOpErrorHandler(), directory, "Blobs", new BlobIdCodec(), new BlobCodec());
		cache = new SafeCache<BlobId, Blob>(diskCache);
		allowUnsigned = false;		
	}

	public final void put(BlobId id, Blob blob) {
		// Only signed blobs are cached, unless unsigned ones are allowed.
	    if (allowUnsigned || blob.hasSignatures()) {
	        cache.put(id, blob);
	    }
    }

	public final Blob get(BlobId id) {
		final Blob ret = cache.get(id);		
		return (ret == null || allowUnsigned || ret.hasSignatures()) ? ret : null;
    }

}
