/*
 * One queued piece upload, ordered in a priority queue by a long priority where lower values come
 * first. The caller's sequence fills the high digits and a tie-breaker built from the source and a
 * random number fills the low six.
 */
package app.blob;

import app.piece.PieceHash;
import blobs.Piece;
import java.util.HashSet;
import java.util.Random;
import stream.transfer.SyncReference;

public class PieceRequest implements Comparable {
    private static final Random RANDOM = new Random();
    private PieceHash piece;
	private long priority;

    private SyncReference source;

	@Override
	public int compareTo(final Object object) {
		int result;
		final PieceRequest other = (PieceRequest)object;
		if (this.priority < other.priority) {
			result = -1;
		}
		else if (this.priority == other.priority) {
			result = 0;
		}
		else {
			result = 1;
		}
		return result;
	}

	public PieceRequest(final PieceHash piece, final SyncReference source, long sequence) {
		super();
		// Keeps sequence * 1000000 below Long.MAX_VALUE (about 9.22e18).
		assert sequence < 9223372036854L;
		this.piece = piece;
		final int sourceCode = (source == null) ? 999 : Math.abs(source.hashCode() % 1000);
		final int randomCode = RANDOM.nextInt(1000);
		// sourceCode * 1000000 / 1000 is sourceCode * 1000, so source code 42 and random 7 give
		// 42007, always under 1000000; with sequence 3 the priority is 3042007, so any lower
		// sequence sorts first. A null source uses 999, so it sorts after any non-null source with
		// the same sequence.
		final int subPriority = sourceCode * 1000000 / 1000 + randomCode;
		assert subPriority >= 0 && subPriority < 1000000;
		priority = subPriority + sequence * 1000000;
		this.source = source;
	}

	public final PieceHash getPiece() {
        return piece;
    }

    public final SyncReference getSource() {
		return source;
    }

    public final boolean isSourceAvailable(final HashSet<Piece> blobs) {
        return source.containsAnyOf(blobs);
    }

    public final boolean isSourceFor(final Piece blobId) {
        return source.matches(blobId);
    }

    @Override
	public String toString() {
        return piece.toString();
    }
}
