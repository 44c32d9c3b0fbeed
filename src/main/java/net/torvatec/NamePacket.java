/*
 * A type-1816 packet whose payload is one string, name, decoded and encoded with Serializer's
 * string helpers; the buffer constructor passes its source straight to the superclass.
 */
package net.torvatec;

import app.codec2.Serializer;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class NamePacket 
extends RemoteException {
	private String name;
	
	public NamePacket(final ByteBuffer src) {
		super(src);
	}
	
	@Override
	public final short getTypeId() {
		return 1816;
	}	
	
	@Override
	protected final void readCustomData(final ByteBuffer buf, final int p) {
		name = Serializer.readString(buf);
	}

	@Override
	protected final void writeCustomData(final ByteBuffer buf) {
		Serializer.writeString(name, buf);
	}
}
