/*
 * Cache key codec that encodes an id as its raw digest bytes and decodes it by reading a digest
 * from the given offset.
 */
package blobs;

import app.cache.codec.Codec;
import java.nio.ByteBuffer;

public final class BlobIdCodec
implements Codec {

	@Override
	public final Object decode(byte[] bytes, int index) {
		return BlobId.read(ByteBuffer.wrap(bytes, index, bytes.length - index));
	}

	@Override
	public final byte[] encode(Object value) {
		return ((BlobId)value).getHashBytes();
	}

}
