package app.stamp;

import app.access.ElementKey;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Serialized form is the owner key followed by the stamp as a 4-byte int; read consumes them in
 * the same order.
 */
public final class ElementStamp implements Serializable {

	public ElementKey owner;
	public int stamp;

	public ElementStamp(ElementKey owner, int stamp) {
		this.owner = owner;
		this.stamp = stamp;
	}

	@Override
	public final String toString() {
		return owner.toString() + "\t" + stamp;
	}

	public final void write(ByteBuffer buffer) {
		owner.write(buffer);
		buffer.putInt(stamp);
	}

	public static ElementStamp read(ByteBuffer buffer) {
		return new ElementStamp(ElementKey.read(buffer), buffer.getInt());
	}
}
