package com.lanladex.roof.capabilities;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;

public interface IRpcConnection extends IDisposable {
	
	/**
	 * In CapabilitiesJNI the address must be an InetSocketAddress.
	 */
	public 	void connect(SocketAddress address, int timeout) throws IOException;
	/**
	 * @return true if the supplied username and password were correct
	 */
	public boolean authenticate(String user, String pw);
	
	/**
	 * @return all capabilities provided by the device
	 */
	public List<String> getCapabilities();

	/**
	 * Capabilities tries this before falling back to username and password.
	 */
	public boolean certAuthenticate(ByteBlob userCertificate,
			PrivateKey userPrivateKey);
}
