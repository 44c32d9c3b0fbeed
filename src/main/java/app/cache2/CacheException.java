/*
 * IOException carrying only a message, thrown when a cache refuses a write.
 */
package app.cache2;

import java.io.IOException;

public final class CacheException extends IOException {

	public CacheException(String msg) {
		super(msg);
	}
	
}
