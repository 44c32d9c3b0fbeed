package net.torvatec;

import rpc.errors.RemoteException;

/**
 * Carries no custom data of its own; getTypeId returns 1836.
 */
public final class ClosePacket 
extends RemoteException {	
	@Override
	public final short getTypeId() {
		return 1836;
	}
}
