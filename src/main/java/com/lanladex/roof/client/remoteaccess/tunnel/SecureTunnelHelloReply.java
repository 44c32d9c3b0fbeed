/*
 * Answer to the tunnel hello, byte tag 0x02, read by SecureTunnelHelloReplySerializer. Besides a
 * status, a version and a random, it carries a certificate, a key encrypted with RSA that
 * SecureTunnelInitiator decrypts with its private key, and a signature. The serializer checks that
 * signature against the certificate over the fields read before SIGN.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

import app.certificate.ByteBlob;

@TLVMessage(byteTag = 0x02)
public class SecureTunnelHelloReply extends RemoteAccessSerializer {

	@TLVField(tag = "STAT", index = 0)
	private int status;
	
	@TLVField(tag = "VERS", index = 1)
	private byte version;
	
	@TLVField(tag = "RNDM", index = 2)
	private byte[] random;

	@TLVField(tag = "CERT", index = 3)
	private ByteBlob cert;

	@TLVField(tag = "KEYC", index = 4)
	private byte[] keyc;

	@TLVField(tag = "SIGN", index = 5)
	private byte[] signature;

	public int getStatus() {
		return status;
	}

	public byte getVersion() {
		return version;
	}

	public byte[] getRandom() {
		return random;
	}

	public ByteBlob getCert() {
		return cert;
	}

	public byte[] getKeyc() {
		return keyc;
	}

	public byte[] getSignature() {
		return signature;
	}

}
