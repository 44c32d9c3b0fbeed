/*
 * Contract for a remote-access connection: connect directly or through a relay session with a
 * private key, report errors to a listener, and expose remote ports as local socket addresses.
 */
package com.lanladex.roof.remoteaccess;

import app.crypto.PrivateKey;

import java.net.InetAddress;
import java.net.SocketAddress;

public interface IRemoteAccessClient {

    public abstract boolean connect(InetAddress addr, int port,
            PrivateKey pk) throws InterruptedException;

    public abstract boolean connectRelayed(InetAddress addr, int port,
            long sessionId, PrivateKey pk) throws InterruptedException;

    public abstract void setConnectionListener(
            IConnectionListener connectionListener);

    public abstract void dispose() throws InterruptedException;

    public abstract SocketAddress mapRemotePortToLocalhost(int remotePort)
            throws RemoteAccessException;

    public abstract SocketAddress mapRemotePortToInternalAddress(
            int remotePort) throws RemoteAccessException;

    /**
     * Takes an address returned by one of the mapping methods; RemoteAccessClientJNI casts it to
     * InetSocketAddress and uses only its port.
     */
    public abstract boolean unmapRemotePortMapping(
            SocketAddress localListenAddress);

}
