/*
 * A packet with type id 1824 whose custom payload is a single LicenseKey: readCustomData decodes
 * it from the buffer into avatar, and writeCustomData encodes that same field back.
 */
package net.torvatec;

import app.profile.LicenseKey;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class AvatarPacket 
extends RemoteException {
	private LicenseKey avatar;
	
	@Override
	public final short getTypeId() {
		return 1824;
	}	

	@Override
	protected final void readCustomData(final ByteBuffer buf, final int p) {
		avatar = LicenseKey.fromBytes(buf);
	}

	@Override
	protected final void writeCustomData(final ByteBuffer buf) {
		avatar.toBytes(buf);
	}
}
