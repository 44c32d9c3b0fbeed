/*
 * Implements IRemoteAccessClient over native code. The constructor loads the native libraries
 * unless Flags.slowMode is set, then hands the trusted certificate bytes to native init. connect
 * and connectRelayed encode the private key, call the matching native method with a fixed timeout,
 * log the status through getError and report only whether it was 0. Native code reports later
 * failures by calling connectionError, which forwards them to the listener. Port mappings come
 * back from native code as a local port, which is wrapped in a loopback socket address.
 */
package com.lanladex.roof.remoteaccess;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;
import app.session.SessionManager;
import com.lanladex.common.security.provider.CryptoUtils;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sysinfo.ByteSupplier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class RemoteAccessClientJNI implements IRemoteAccessClient {
    private static final Logger log = LoggerFactory
            .getLogger(RemoteAccessClientJNI.class);

    private long clientPointer;

    private IConnectionListener connectionListener;

    public RemoteAccessClientJNI(ByteBlob trustedCertificate) {

        if (!Flags.slowMode) {

            // As in PALApplicationJNI, the ByteSupplier value selects an extra dependency set;
            // only value 0 adds libeay32 here.
            if (SessionManager.getStatusProvider().getStatusInfo()
                    .getService(ByteSupplier.class).get() == 0) {
                System.loadLibrary("glib-2-vs9");
                System.loadLibrary("gthread-2-vs9");
                System.loadLibrary("libeay32");
            } else if (SessionManager.getStatusProvider().getStatusInfo()
                    .getService(ByteSupplier.class).get() == 1) {
                System.loadLibrary("iconv.2");
                System.loadLibrary("intl.8");
                System.loadLibrary("glib-2.0.0");
                System.loadLibrary("gthread-2.0.0");
            }
            System.loadLibrary("bwPAL_impl");
            System.loadLibrary("bwSerialize");
            System.loadLibrary("bwWhiteList_impl");
            System.loadLibrary("LanladexServersCommon");
            System.loadLibrary("bwMuxer");
            System.loadLibrary("bwLanladexID");
            System.loadLibrary("bwDeviceIdentification");
            System.loadLibrary("bwGenericID_impl");
            System.loadLibrary("bwMMI_impl");
            System.loadLibrary("bwCryptoToolbox");
            System.loadLibrary("bwCryptoToolboxImpl");
            System.loadLibrary("bwClientServerBase");
            System.loadLibrary("bwRemoteAccessClient");
            System.loadLibrary("RemoteAccessClientJNI");

        }

        init(trustedCertificate.getData());

    }

    public void setConnectionListener(IConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    // Called from native code when a connection error occurs
    private void connectionError(int error) {
        // Reads the field once into a local, so a listener cleared by another thread between the
        // null check and the call can't cause a NullPointerException.
        IConnectionListener connectionListener = this.connectionListener;
        if (connectionListener != null) {
            connectionListener.connectionError(new RemoteAccessException(error));
        }
    }

    /**
     * Every native method here is synchronized on this instance, so native calls from different
     * threads run one at a time.
     */
    private synchronized native void init(byte[] trustedCertificate);

    private synchronized native int connect(InetAddress addr, int port,
            int connectionTimeout, byte[] privateKey);

    private synchronized native int connectRelayed(InetAddress addr, int port,
            long sessionId, int relayConnectionTimeout, byte[] privateKey);

    private synchronized native int mapRemotePortToLocalPort(int remotePort);

    private synchronized native boolean unmapRemotePortFromLocalPort(
            int localPort);

    public synchronized native boolean isConnected();

    private synchronized native void disposeNative();

    public boolean connect(InetAddress addr, int port, PrivateKey privateKey) {
        // The key is encoded with CryptoUtils.encodePrivateKey before it goes to native code. A null
        // privateKey throws NullPointerException here.
        byte[] key = CryptoUtils.encodePrivateKey(privateKey.getKeyData());

        log.debug("connecting to " + addr + ":" + port);

        // Direct connections pass a timeout of 10000 and relayed ones 60000; the value goes to
        // native code as is.
        int ret = connect(addr, port, 10000, key);
        log.debug("connect returned " + getError(ret));

        // Only status 0 counts as success; the specific RemoteAccessError is logged, not returned.
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean connectRelayed(InetAddress addr, int port, long sessionId,
            PrivateKey privateKey) {
        byte[] key = CryptoUtils.encodePrivateKey(privateKey.getKeyData());

        log.debug("connecting to " + addr + ":" + port + " relay session id "
                + Long.toHexString(sessionId));

        int ret = connectRelayed(addr, port, sessionId, 60000, key);
        log.debug("connectRelayed returned " + getError(ret));
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a native status to the enum by ordinal. The bound excludes UNKNOWN's own ordinal, so 0
     * to 5 map to named errors: for example, 5 gives Timeout, while 6 or -1 fall back to UNKNOWN.
     */
    private RemoteAccessError getError(int error) {
        RemoteAccessError remoteAccessError = RemoteAccessError.UNKNOWN;
        if ((error >= 0) && (error < (RemoteAccessError.values().length - 1))) {
            RemoteAccessError[] errorCodes = RemoteAccessError.values();
            remoteAccessError = errorCodes[error];
        }
        return remoteAccessError;
    }

    public SocketAddress mapRemotePortToLocalhost(int remotePort)
            throws RemoteAccessException {
        int localPort = mapRemotePortToLocalPort(remotePort);
        if (localPort != 0) {
            return new InetSocketAddress("127.0.0.1", localPort);
        } else {
            throw new RemoteAccessException(0);
        }
    }

    public SocketAddress mapRemotePortToInternalAddress(int remotePort)
            throws RemoteAccessException {
        // Same as the localhost mapping here; no separate internal address is produced.
        return mapRemotePortToLocalhost(remotePort);
    }

    public boolean unmapRemotePortMapping(SocketAddress localListenAddress) {
        // Throws ClassCastException for other SocketAddress types; the host part is ignored and
        // only the port reaches native code.
        InetSocketAddress localAddress = (InetSocketAddress) localListenAddress;
        return unmapRemotePortFromLocalPort(localAddress.getPort());
    }

    public void dispose() {
        // Releases the native client; the listener field is left as it was set.
        disposeNative();
    }
}
