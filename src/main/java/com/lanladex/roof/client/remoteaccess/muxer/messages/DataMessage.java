/*
 * Pairs a one-byte slot with a Netty buffer; unlike the other muxer messages it carries no TLV
 * annotations.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataMessage {

	private byte slot;
	private ChannelBuffer buffer;

	public DataMessage(byte slot, ChannelBuffer buffer) {
		this.slot = slot;
		this.buffer = buffer;
	}
	
	public byte getSlot() {
		return slot;
	}
	
	public ChannelBuffer getBuffer() {
		return buffer;
	}

}
