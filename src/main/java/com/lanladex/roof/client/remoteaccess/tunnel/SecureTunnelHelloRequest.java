/*
 * First secure tunnel message, byte tag 0x01, sent by SecureTunnelInitiator on connect with a
 * version byte, its 32 random bytes and the certificate it was built with.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

import app.certificate.ByteBlob;

@TLVMessage(byteTag = 0x01)
public class SecureTunnelHelloRequest extends RemoteAccessSerializer {
	
	public SecureTunnelHelloRequest(byte version, byte[] random, ByteBlob cert) {
		super();
		this.version = version;
		this.random = random;
		this.cert = cert;
	}

	@TLVField(tag = "VERS", index = 0)
	private byte version;
	
	@TLVField(tag = "RNDM", index = 1)
	private byte[] random;

	@TLVField(tag = "CERT", index = 2)
	private ByteBlob cert;

}
