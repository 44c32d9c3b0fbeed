/*
 * Reply to a connect request, tagged CNTR, giving a status, a slot as a short and the request id
 * it answers.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage("CNTR")
public class ConnectReply {

	@TLVField(tag = "SLOT", index = 1)
	private short slot;

	@TLVField(tag = "ID  ", index = 2)
	private int requestId;
	
	/**
	 * Has index 0 although it is declared last, so declaration order differs from index order.
	 */
	@TLVField(tag = "STTS", index = 0)
	private int status;

	public int getRequestId() {
		return requestId;
	}
	public int getStatus() {
		return status;
	}

	public short getSlot() {
		return slot;
	}

}
