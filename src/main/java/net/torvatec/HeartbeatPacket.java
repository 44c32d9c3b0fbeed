package net.torvatec;

import rpc.errors.RemoteException;

/**
 * Carries no custom data of its own; getSize returns 1827.
 */
public final class HeartbeatPacket 
extends RemoteException {	
	@Override
	public final short getSize() {
		return 1827;
	}
}
