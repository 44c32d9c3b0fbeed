/*
 * Checked exception whose text comes from a translated resource key, while requested and free
 * sizes are kept only as fields.
 */
package protocol;

import app.resources.Messages;

public final class CacheFullException extends Exception {
	private long requestedSize;
	private long freeSize;

	public CacheFullException(long requestedSize, long freeSize) {
		super(Messages.translate("CacheFullException.Text"));
		this.requestedSize = requestedSize;
		this.freeSize = freeSize;
	}

	
}
