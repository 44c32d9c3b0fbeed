package app.cache2;

import app.block.Block;
import app.codec2.Formats;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A cache on disk that refuses writes once it exceeds its limit or the
 * free space on its drive runs low.
 * <p>
 * Free space is checked again each time the granted write credit is used up.
 * </p>
 */
public final class DiskCache extends AbstractCache {

	/** Write credit granted per free space check, in bytes. */
	private long reservedBytes = 100 * 1024 * 1024;

	/** Capacity in bytes. */
	private long limit;

	/**
	 * Remaining write credit in bytes. Each put spends one block size, and evict refills it after
	 * a free space check.
	 */
	private long usedBytes;

	private File tempDir;

	/**
	 * @param maxSizeBytes maximum size in bytes; a negative value means no limit
	 */
	public DiskCache(Logger logger, File cacheDirOrNull, String prefix, long maxSizeBytes) throws IOException, InterruptedException {
		super(logger, cacheDirOrNull, prefix);

		// A negative size means no limit. Long.MAX_VALUE is never exceeded by a size.
		this.limit = maxSizeBytes >= 0 ? maxSizeBytes : Long.MAX_VALUE;
		// With no directory the store lies under the working directory, whose drive is checked.
		this.tempDir = cacheDirOrNull != null ? cacheDirOrNull : new File(".");
	}

	@Override
	public final synchronized void put(final CacheKey n, final Block value, boolean large) throws IOException {
		// Charged before writing, so evict inside super.put sees when the credit is spent. 100 MiB
		// of credit covers 800 blocks of 131072 bytes.
		this.usedBytes -= Block.EMPTY.getData().length;
		super.put(n, value, large);
	}
	
	
	/** Throws if the cache is over its limit or the drive lacks free space. */
	@Override
	protected final void evict() throws CacheException {
		final long watermark = size();
		// The size limit is checked on every call, before any credit logic.
		if (watermark > limit)
			throw new CacheException("Block cache full at " + Formats.formatBytes((double) watermark));
		if (usedBytes > 0) {
			return;
		} else {
			try {
				// Read through reflection. If the method is missing, no credit is granted and the
				// check is simply skipped, so each later write tries again.
				final long disponibleSpace = (Long)File.class.getMethod("getFreeSpace").invoke(tempDir);
				final long storeSpace = size();
				// Credit is granted only if free space exceeds both the store size and 500 MiB,
				// which is five times the credit.
				if (disponibleSpace > storeSpace 
				 && disponibleSpace > 5L*reservedBytes) {    
					usedBytes += reservedBytes;
				} else {
					throw new CacheException("Block cache full at " + Formats.formatBytes((double) watermark));
				}
			} catch (NoSuchMethodException e) {
				// free space cannot be queried, so it is not checked
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
}
