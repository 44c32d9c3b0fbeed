/*
 * Core cache contract: opening segment readers for a piece, building a delete sender, sending flag
 * and toggle events, attaching a byte-count listener, flushing and closing.
 */
package torrent.cache;

import app.cache.segment.SegmentReader;
import app.lock.request.Signature2;
import app.ops.Operation;
import app.security.SymmetricKey;
import blobs.Piece;
import request.BooleanCallback;
import request.FlagCallback;
import net.talletra.ByteCountListener;

public interface TorrentCache {

	SegmentReader openReader(Piece info, SymmetricKey key,
			long filePosition);

	Operation createSender(Piece info, Signature2 proofs);

	void recordEvent(BooleanCallback callback, Piece datum);

	void recordEvent(FlagCallback callback, Piece datum);

	void attachManager(ByteCountListener cc);

	void flush();

	void close();

}
