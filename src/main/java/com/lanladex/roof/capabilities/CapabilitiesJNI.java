/*
 * Implements the RPC connection through native methods after loading the native libraries they
 * need. The constructor loads a platform-specific set of libraries, then a common list ending with
 * this class's own library; when Flags.slowMode is set it loads nothing. connect hands the address
 * to native init. Authentication, capability listing and disposal go straight to native code, and
 * every native method is synchronized on the instance.
 */
package com.lanladex.roof.capabilities;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;
import app.platform.OperatingSystem;
import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.roof.remoteaccess.IConnectionListener;
import flags.Flags;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

public class CapabilitiesJNI implements IRpcConnection {
	/**
	 * Never assigned in this class's Java code; it stays zero unless native code sets it.
	 */
	private long clientPointer;

	private IConnectionListener connectionListener;
	private IDeviceConnection deviceConnection;
	
	public CapabilitiesJNI() {
		if (!Flags.slowMode) {
			OperatingSystem operatingSystem = OperatingSystem.detect();
			// XP and Vista get their own platform libraries. Every other system gets the generic
			// pair, and OSX first loads four more.
			if (operatingSystem.equals(OperatingSystem.VISTA) || operatingSystem.equals(OperatingSystem.XP)) {
			    System.loadLibrary("glib-2-vs9");
				System.loadLibrary("gthread-2-vs9");
				System.loadLibrary("libeay32");
				System.loadLibrary("boost_system-vc90-mt-1_47");
			    System.loadLibrary("boost_thread-vc90-mt-1_47");
			} else {
				if (operatingSystem.equals(OperatingSystem.OSX)) {
					System.loadLibrary("iconv.2");
					System.loadLibrary("intl.8");
					System.loadLibrary("glib-2.0.0");
					System.loadLibrary("gthread-2.0.0");
				}
				System.loadLibrary("boost_system-mt");
			    System.loadLibrary("boost_thread-mt");
			}
			
			// Loaded after the platform libraries, with this class's own CapabilitiesJNI library
			// last.
			System.loadLibrary("bwPAL_impl");
			System.loadLibrary("msgpack");
			System.loadLibrary("msgpack-rpc");
			System.loadLibrary("bwLanladexID");
			System.loadLibrary("bwDeviceIdentification");
			System.loadLibrary("bwGenericID_impl");
			System.loadLibrary("bwCryptoToolbox");
			System.loadLibrary("bwCryptoToolboxImpl");
			System.loadLibrary("bwPasswordObfuscator_impl");
			System.loadLibrary("RpcCommon");
			System.loadLibrary("RpcClient");
			System.loadLibrary("CommonNASCommonLib");
			System.loadLibrary("ClientNASCommonLib");
			System.loadLibrary("CapabilitiesJNI");
		}
	}

	private synchronized native void init(String host, String tunnelPort, int rpcPort);

	/**
	 * Needs an InetSocketAddress; any other SocketAddress throws ClassCastException. The host goes
	 * to native code as a numeric address string and the port as decimal text, together with
	 * Capabilities.RPC_PORT as the RPC port. Native code takes no timeout.
	 */
	@Override
	public void connect(SocketAddress address, int timeout) {
		InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
		init(inetSocketAddress.getAddress().getHostAddress(), Integer.toString(inetSocketAddress.getPort()), Capabilities.RPC_PORT);
	}

	@Override
	public synchronized native boolean authenticate(String username, String password);
	
	@Override
	public synchronized native void disposeNative();

	public long getClientPointer() {
		return clientPointer;
	}

	/**
	 * The key data passes through CryptoUtils.encodePrivateKey before it reaches native code.
	 */
	@Override
	public boolean certAuthenticate(ByteBlob cert, PrivateKey pk) {
		byte[] decryptedKey = CryptoUtils.encodePrivateKey(pk.getKeyData());
		return certAuthenticate(cert.getData(), decryptedKey);
	}

	@Override
	public synchronized native List<String> getCapabilities();


	private synchronized native boolean certAuthenticate(byte[] certData, byte[] decryptedKey);
	
	
}
