/*
 * Reply tagged DCNR to a disconnect, carrying the slot it concerns and a status; the no-argument
 * constructor leaves both at 0.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage("DCNR")
public class DisconnectReply {

	@TLVField(tag = "SLOT", index = 0)
	private short slot;

	@TLVField(tag = "STTS", index = 1)
	private int status;
	
	public DisconnectReply(short slot, int status) {
		this.slot = slot;
		this.status = status;
	}

	public DisconnectReply() {
	}
	
	public int getStatus() {
		return status;
	}
	
	public short getSlot() {
		return slot;
	}
	
}
