/*
 * Opens ports on a device, directly or tunneled, either blocking or as a future of the resulting
 * address, and takes listeners for connection errors.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.remoteaccess.IConnectionListener;

import futures.ListenableFuture;

import java.net.SocketAddress;

public interface IDeviceConnection {

	public SocketAddress openConnection(int port, boolean tunneled) throws RoofException, InterruptedException;

	public ListenableFuture<SocketAddress> openConnectionAsync(int port, boolean tunneled);

	public void addConnectionListener(IConnectionListener connectionListener);

	public void disconnect();
	
}
