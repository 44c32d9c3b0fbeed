package app.stamp;

import app.cache.codec.Codec;

import java.nio.ByteBuffer;

/**
 * Disk-cache codec that encodes an OwnerStamps with toBytes and decodes it from the byte array
 * starting at offset o.
 */
public final class OwnerStampsSerializer implements Codec {

	@Override
	public final Object decode(byte[] bytes, int o) {
		return OwnerStamps.fromBytes(ByteBuffer.wrap(bytes, o, bytes.length-o));
	}

	@Override
	public final byte[] encode(Object o) {
		return ((OwnerStamps) o).toBytes();
	}
}
