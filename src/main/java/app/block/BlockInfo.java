/*
 * Pairs a piece key with a content digest and reads and writes them in the same order: key first,
 * then digest. The partition key comes from the piece key alone, while equality and hashing use
 * both parts.
 */
package app.block;

import app.common.PartitionKeyed;
import app.piece.PieceHash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;

/**
 * Identifies a block by its piece key and the digest of its content.
 */
public final class BlockInfo implements PartitionKeyed {

	private static final Logger LOG = LoggerFactory.getLogger(BlockInfo.class);
	
	private final PieceHash key;
	
	/**
	 * Characterizes the content of a block.  
	 */
	private final Digest digest;

	
	/**
	 * Consumes the key bytes and then the digest bytes from the buffer's current position,
	 * matching the order used by write.
	 */
	private BlockInfo(ByteBuffer from) {
		this.key = new PieceHash(from);
		this.digest = new Digest(from);
	}

	@Override
	public final short getPartitionKey() {
		return key.getPartitionKey();
	}
	
	
	public final void write(ByteBuffer to) {
		key.write(to);
		digest.write(to);
	}

	public static BlockInfo read(ByteBuffer from) {
		return new BlockInfo(from);
	}

	@Override public final int hashCode() {
		return this.key.hashCode() ^ this.digest.hashCode();
	}
	
	@Override public final boolean equals(final Object other) {
		if (other == null || getClass() != other.getClass()) {
			// A null argument or one of another class is logged with a stack trace and compares
			// unequal.
			LOG.warn("Equals was called with " + other + " as argument. This is most likely a bug.", new Exception());
			return false;
		} else {
			final BlockInfo b = (BlockInfo)other;
			return this.key.equals(b.key) && this.digest.equals(b.digest);
		}
	}
	
	@Override public final String toString() {
		return key + ", " + digest;
	}

	
}
