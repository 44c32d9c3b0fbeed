package app.block;

import java.nio.ByteBuffer;

/**
 * Model class as representation of a span address.
 * <p>
 * Each span contains a signed header of 70 bytes length: a 38 byte header
 * followed by a 32 byte signature.
 */
public class SignedHeader {


	private final byte[] header;
	private final byte[] signature;

	private SignedHeader(ByteBuffer buf) {
		// Absolute get: it peeks at the version without moving the position, so the header copy
		// below still starts at the version byte.
		final int version = buf.get(buf.position());
		assert version == 1 || version == 2 : version;
		
		// Reads 70 bytes, header then signature. write emits them in the same order.
		this.header = new byte[38];
		buf.get(header);
		this.signature = new byte[32];
		buf.get(signature);
	}

	
	@Override
	public String toString() {
		// Header layout used here: byte 1 priority, bytes 2-5 shard, bytes 6-35 block info, bytes
		// 36-37 index difference.
		final int priority = this.header[1];
		final BlockInfo key = BlockInfo.read(ByteBuffer.wrap(this.header, 6, 30));
		final short indexDiff = ByteBuffer.wrap(this.header, 36, 2).getShort();
		return priority + ", " + key + ", " + indexDiff + ", " + ShardId.read(ByteBuffer.wrap(header, 2, 4)); 
	}

	public static SignedHeader read(ByteBuffer from) {
		return new SignedHeader(from);
	}
	
	public final void write(ByteBuffer to) {
		to.put(this.header);
		to.put(this.signature);
    }


}
