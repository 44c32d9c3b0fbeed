/*
 * Cache codec that stores a Blob in its toBytes form and decodes it from the given offset to the
 * end of the array.
 */
package blobs;

import app.cache.codec.Codec;
import java.nio.ByteBuffer;

final class BlobCodec
implements Codec {

	@Override
	public final Object decode(byte[] data, int offset) {
		return Blob.read(ByteBuffer.wrap(data, offset, data.length - offset));
	}

	@Override
	public final byte[] encode(Object value) {
		return ((Blob)value).toBytes();
	}

}
