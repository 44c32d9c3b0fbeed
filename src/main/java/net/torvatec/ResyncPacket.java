package net.torvatec;

import rpc.errors.RemoteException;

/**
 * Carries no custom data of its own; getTypeId returns 1828.
 */
public final class ResyncPacket 
extends RemoteException {	
	@Override
	public final short getTypeId() {
		return 1828;
	}
}
