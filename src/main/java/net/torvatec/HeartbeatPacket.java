package net.torvatec;

import rpc.errors.RemoteException;

/**
 * Carries no custom data of its own; getTypeId returns 1827.
 */
public final class HeartbeatPacket 
extends RemoteException {	
	@Override
	public final short getTypeId() {
		return 1827;
	}
}
