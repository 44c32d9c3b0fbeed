/*
 * Fixed 23-byte value used as the index part of TxRef and RegisterOp headers. It is hashed and
 * compared by content and written as raw bytes with no length prefix, so read always takes exactly
 * 23 bytes.
 */
package app.ops;

import app.codec2.ValueUtils;
import app.codec2.Serializer;
import sys.ArrayTools;
import java.nio.ByteBuffer;

public class Digest23 {

	public Digest23(byte[] id) {
		// A shorter id is copied into a new zeroed array, e.g. a 5-byte id becomes those 5 bytes
		// followed by 18 zeros; a 23-byte id is kept as the same array without a copy.
		if (id.length < 23) {
			this.bytes = new byte[23];
			System.arraycopy(id, 0, bytes, 0, id.length);
		} else {
			assert(id.length == 23);
			this.bytes = id;
		}
	}
	
	private Digest23(ByteBuffer buf) {
		this.bytes = new byte[23];
		buf.get(this.bytes);
	}

	private byte[] bytes;
	public final byte[] getBytes() { return bytes; }

	public final static Digest23 EMPTY = new Digest23(new byte[23]);
	
	@Override
	public int hashCode() { return ArrayTools.hashBytes(this.bytes); }

	@Override
	public boolean equals(Object obj) {
		Digest23 tx = (Digest23) obj;
		return ValueUtils.sameBytes(tx.bytes, bytes);
	}

	@Override
	public String toString() { return Serializer.bytesToString(bytes); }
	
	public static Digest23 read(ByteBuffer buf) { return new Digest23(buf); }
	
	public final void write(ByteBuffer buf) { buf.put(this.bytes); }
	
}
