/*
 * Lets callers ask whether a piece is cached and flush pending work.
 */
package torrent.cache;

import blobs.Piece;

public interface CacheStatusQuery {
	
	boolean isCached(Piece info);

	void flushPending();
	
}
