/*
 * Adapter from BufferWriter to ObjectSerializer.writeObject for a single Encodable, used by
 * ObjectSerializer.serialize.
 */
package serialization;

import app.common.BufferWriter;
import codec4.Encodable;

import java.nio.ByteBuffer;

final class ObjectWriter implements BufferWriter {

	final ObjectSerializer outer;
	private final Encodable encodable;

	ObjectWriter(ObjectSerializer outer, Encodable encodable) {
		this.outer = outer;
		this.encodable = encodable;
	}

	@Override
	public final void toBytes(ByteBuffer buffer) {
		ObjectSerializer serializer = outer;
		// Writes the full encoding starting at the supplied buffer's position, whichever buffer
		// the caller passes in.
		ObjectSerializer.writeObject(encodable, buffer);
	}

}
