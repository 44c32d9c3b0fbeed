/*
 * Relay handshake reply with byte tag 0x20; RelayInitiator throws when its error byte is anything
 * but 0.
 */
package com.lanladex.roof.client.remoteaccess.relay;

import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage(byteTag = 0x20)
public class RelayInitReply extends RemoteAccessSerializer {

	@TLVField(tag = "ERRO", index = 0)
	private byte error;

	public byte getError() {
		return error;
	}

}
