package app.block;

import app.codec2.ValueUtils;
import app.security.SymmetricKey;
import net.ixvatra.BlockHashMismatchException;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

/**
 * Model class for reading and writing blocks as an array of raw bytes.
 * <p>
 * A Block is a wrapper around a byte array of 131072 bytes.
 * Two blocks are equal only if they have identical byte array content.
 */
public class Block {
	
	/**
	 * Shared instance that encode, decode and BlockSerializer recognise by identity. A separate
	 * block with the same bytes is not treated as EMPTY.
	 */
	public static final Block EMPTY = new EmptyBlock(new byte[131072]);
	
	private final byte[] data;
	public transient boolean dirty;

	public Block(byte[] data) {
		// The length is only checked when assertions are enabled. Otherwise any length is
		// accepted, and write puts that many bytes.
		assert data.length == 131072;
		this.data = data;
	}

	public Digest digest() {
		return new Digest(data);
	}
	
	/**
	 * Verifies a block and throws an error if it does not match 'checksum'.
	 * 
	 * @param checksum
	 * @throws BlockHashMismatchException
	 */
	public final void verify(final Digest checksum) throws BlockHashMismatchException { 
		final Digest digest = this.digest();
		if (!checksum.equals(digest))
			throw new BlockHashMismatchException(digest, checksum); 
	}

	public final Block encode(final SymmetricKey key, final int i) {
		// Index must lie in 0 to 31.
		assert i >= 0 && i < 1<<5;
		// EMPTY is returned unencrypted, so its fixed digest stays valid after encoding.
		if (this == EMPTY) return this;
		else {
			final byte[] buf = new byte[131072];
			key.encryptRaw(ByteBuffer.wrap(this.data), ByteBuffer.wrap(buf), new int[]{ i });
			return new Block(buf);
		}
	}
	
	public final Block decode(final SymmetricKey key, final int i) {
		assert i >= 0 && i < 1<<5;
		if (this == EMPTY) return this;
		else {
			final byte[] buf = new byte[131072];
			key.decryptRaw(ByteBuffer.wrap(this.data), ByteBuffer.wrap(buf), i);
			return new Block(buf);
		}
	}
	

	/** Internal accessor */
	public final byte[] getData() { return data; } 
	
	@Override public int hashCode() { 
		return ArrayUtils.hashBytes(data);
	}
	
	@Override public boolean equals(final Object other) {
		return ValueUtils.equalBytes(((Block)other).data, this.data);
	}
	
	@Override public String toString() { return "Block " + digest(); }

	/**
	 * Consumes exactly 131072 bytes and fails if fewer remain in the buffer.
	 */
	public static Block read(final ByteBuffer from) {
		final byte[] data = new byte[131072];
		from.get(data);
		return new Block(data);
	}
	
	public final void write(final ByteBuffer to) {
		to.put(data);
	}
	
}
