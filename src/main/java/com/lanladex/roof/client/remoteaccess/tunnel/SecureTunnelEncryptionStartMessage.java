/*
 * Message with byte tag 0x03 that SecureTunnelInitiator sends after the hello exchange, carrying
 * its own random encrypted with the derived AES key under RNDM.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage(byteTag = 0x03)
public class SecureTunnelEncryptionStartMessage {
	
	@TLVField(tag = "RNDM", index = 0)
	private byte[] encryptedRandom;

	public SecureTunnelEncryptionStartMessage(byte[] encryptedRandom) {
		super();
		this.encryptedRandom = encryptedRandom;
	}

}
