/*
 * Disconnect request tagged DCNQ that names one slot as a short; the no-argument constructor
 * leaves the slot at 0.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage("DCNQ")
public class Disconnect {

	@TLVField(tag = "SLOT", index = 0)
	private short slot;

	public Disconnect(short slot) {
		this.slot = slot;
	}

	public Disconnect() {
	}
	
	public short getSlot() {
		return slot;
	}
	
}
