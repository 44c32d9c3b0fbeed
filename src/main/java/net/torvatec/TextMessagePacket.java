/*
 * A type-1815 packet that carries one string, text, through Serializer; it can be built empty or
 * from a buffer.
 */
package net.torvatec;

import app.codec2.Serializer;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class TextMessagePacket 
extends RemoteException {
	private String text;
	
	public TextMessagePacket() {}
	
	public TextMessagePacket(final ByteBuffer src) {
		super(src);
	}
	
	@Override
	public final short getTypeId() {
		return 1815;
	}

	@Override
	protected final void readCustomData(final ByteBuffer data, final int p) {
		// When p is 0 no string is read and text is left unchanged, while writeCustomData still
		// writes it.
		if (p != 0) {
			text = Serializer.readString(data);
		}
	}

	@Override
	protected final void writeCustomData(final ByteBuffer data) {
		Serializer.writeString(text, data);
	}
}
