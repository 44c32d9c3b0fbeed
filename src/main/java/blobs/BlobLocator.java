/*
 * Turns a piece's blob id, a fixed maximum size and the piece's tag into a string handle, behind
 * two constant leading bytes.
 */
package blobs;

import app.codec.BufferUtil;
import app.codec2.Encoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BlobLocator {

	private final long maxSize;
	private final Piece link;


	
    public BlobLocator(Piece link) {
        this.link = link;
        this.maxSize = 107374182400L;
    }


	public final String encode() {
		// Fixed 1024-byte buffer; the tag must fit in the space left after the header, id and
		// size, or put overflows.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.put((byte) 5);
		buffer.put((byte) 4);
		link.getBlobId().writeTo(buffer);
		buffer.putLong(maxSize);
		link.getTag().write(buffer);
		((Buffer) buffer).flip();
		return Encoder.encode(BufferUtil.readRemaining(buffer));
	}

	@Override
	public final String toString() {
		return encode();
	}
}
