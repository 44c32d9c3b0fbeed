package net.torvatec;

import rpc.errors.RemoteException;

/**
 * Carries no custom data of its own; getTypeId returns 1829.
 */
public final class LogoutPacket 
extends RemoteException {	
	@Override
	public final short getTypeId() {
		return 1829;
	}
}
