/*
 * Turns serialized key bytes into a typed key; the leading byte picks the class, which reads the
 * rest itself.
 */
package keystore;

import app.io.OwnerElementKey;

import protocol.BaseRuntimeException;

import torrent.ItemKey;

import java.nio.ByteBuffer;

public final class ItemKeyParser {

	public static ItemKey parse(byte[] data) {

		// An empty array makes the first get throw BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// get type
		byte type = buf.get();

		switch(type) {
		case 0: return new OwnerElementKey(buf);
		case 2: return new RoofItemKey(buf);
		default: throw new BaseRuntimeException("Unknown key type: " + type);
		}

	}

}
