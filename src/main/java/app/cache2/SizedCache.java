/*
 * Disk-backed cache that keeps its store within a byte limit by trimming files. setMaxSize stores
 * the limit and evicts at once, and AbstractCache calls evict before each large write.
 */
package app.cache2;

import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.WrapperException;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;

/**
 * A cache that trims files while it exceeds its maximum size.
 */
public class SizedCache extends AbstractCache implements ResizableCache {
	
	private long maxSize;

	public SizedCache(Logger logger, File cacheDir, String prefix, long maxSizeBytes) throws IOException, InterruptedException {
        super(logger, cacheDir, prefix);
        // Going through setMaxSize trims an oversized existing store at construction as well; an
        // IOException there is logged, not thrown.
        setMaxSize(maxSizeBytes);
    }

	@Override
	public final long getMaxSize() { return this.maxSize; }

	@Override
	public final synchronized void setMaxSize(long maxSizeBytes) {
		assert maxSizeBytes >= 0;
		this.maxSize = maxSizeBytes;
		try {
			evict();
		} catch (IOException e) {
			LOG.error("Could not adapt to new cache size", e);
		}
	}

	@Override
	protected final void evict() throws IOException {
		try {
			while (size() > this.maxSize) {
				// Stops once trimFile reports that nothing was trimmed, so the size can stay above
				// maxSize.
				if (!store.trimFile()) 
					break;
			}
		} catch (WrapperException e) {
			throw (IOException)new IOException().initCause(e);
		} catch (FileException e) {
			throw (IOException)new IOException().initCause(e);
		} catch (AbortException e) {
			throw new RuntimeException(e);
		}
	}
	
}
