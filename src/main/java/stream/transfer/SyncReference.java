/*
 * Synchronized holder for one Piece that is set at most once (this is asserted) and then compared
 * against candidates; both checks return false while the holder is unset.
 */
package stream.transfer;

import blobs.Piece;
import java.util.HashSet;

public class SyncReference {
	private Piece reference;

	public SyncReference(Piece paramPiece) {
		reference = paramPiece;
	}

	public SyncReference() {
		reference = null;
	}

	public final synchronized void setReference(Piece paramPiece) {
		assert (reference == null) : (reference + " vs " + paramPiece);
		reference = paramPiece;
	}

	public final synchronized boolean matches(Piece paramPiece) {
		return (reference != null) && (reference.equals(paramPiece));
	}

	public final synchronized boolean containsAnyOf(HashSet<Piece> paramHashSet) {
		return (reference != null) && (paramHashSet.contains(reference));
	}
}
