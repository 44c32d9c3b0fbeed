package app.stamp;

import app.access.ElementKey;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Serialized form is the element key followed by the stamp as a 4-byte int; read consumes them in
 * the same order.
 */
public final class ElementStamp implements Serializable {

	public ElementKey element;
	public int stamp;

	public ElementStamp(ElementKey element, int stamp) {
		this.element = element;
		this.stamp = stamp;
	}

	@Override
	public final String toString() {
		return element.toString() + "\t" + stamp;
	}

	public final void write(ByteBuffer buffer) {
		element.write(buffer);
		buffer.putInt(stamp);
	}

	public static ElementStamp read(ByteBuffer buffer) {
		return new ElementStamp(ElementKey.read(buffer), buffer.getInt());
	}
}
