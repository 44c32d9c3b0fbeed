/*
 * Identifies one cached block by piece key plus a byte index; its serialized form is the key's
 * bytes followed by one index byte.
 */
package app.cache2;

import app.piece.PieceHash;

import java.nio.ByteBuffer;

public final class CacheKey {

	PieceHash key;
	
	byte index; 
	
	/**
	 * Reads the piece key first, then the index byte, mirroring CacheKeySerializer.encode.
	 */
	public CacheKey(ByteBuffer buf) {
		this.key = PieceHash.read(buf);
		this.index = buf.get();
	}

	public CacheKey(PieceHash key, byte i) {
		this.key = key;
		this.index = i;
	}

	@Override public final int hashCode() {
		return key.hashCode() ^ index;
	}
	
	@Override public final boolean equals(final Object other) {
		final CacheKey o = (CacheKey)other;
		return o.index == index && o.key.equals(key); 
	}
	
	@Override public final String toString() {
		return key + "-" + index;
	}
}
