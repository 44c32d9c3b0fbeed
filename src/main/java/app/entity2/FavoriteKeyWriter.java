/*
 * Writes each visited long key into the buffer as eight bytes and returns true so the traversal
 * goes on over every key.
 */
package app.entity2;

import functions.LongVisitor;
import java.nio.ByteBuffer;

final class FavoriteKeyWriter implements LongVisitor {

	final FavoriteCounter owner;
	private final ByteBuffer buffer;

	FavoriteKeyWriter(FavoriteCounter favoriteCounter2, ByteBuffer buffer2) {
		this.owner = favoriteCounter2;
		this.buffer = buffer2;
	}

	@Override
	public final boolean visit(long value) {
		buffer.putLong(value);
		return true;
	}

}
