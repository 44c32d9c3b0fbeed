/*
 * Serializes one message into a new dynamic buffer that starts with the marker byte and a two-byte
 * length, and fills in the length once the body size is known. The written length is the body size
 * plus lengthOffset, matching what MarkerLenTLVDecoder expects.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class MarkerLenTLVEncoder extends OneToOneEncoder {
	
	private byte marker;
	
	private TLVMessageSerializer serializer;
	
	private int lengthOffset; 
	
	private boolean swapLength;
	
	public MarkerLenTLVEncoder(byte marker, TLVMessageSerializer serializer, int lengthOffset) {
		this(marker, serializer, lengthOffset, false);
	}

	public MarkerLenTLVEncoder(byte marker, TLVMessageSerializer serializer, int lengthOffset, boolean swapLength) {
		this.marker = marker;
		this.serializer = serializer;
		this.lengthOffset = lengthOffset;
		this.swapLength = swapLength;
	}
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object obj) throws IllegalAccessException {
		ChannelBuffer lengthBuf = ChannelBuffers.dynamicBuffer();
		
		// marker
		lengthBuf.writeByte(this.marker);
		
		// fill with length later on
		lengthBuf.writeShort((short) 0);
		// The body starts at index 3, just after the marker and the placeholder.
		int pos = lengthBuf.writerIndex();
		
		serializer.writeMessage(obj, lengthBuf);			
		
		// A 20-byte body gives 19 with lengthOffset -1 and 20 with 0.
		int len = lengthBuf.writerIndex()-pos + this.lengthOffset;
		if(this.swapLength) {
			// Only the low 16 bits are swapped, because setShort writes only those.
			len = ChannelBuffers.swapShort((short)len);
		}
		// Index 1 is the placeholder right after the marker.
		lengthBuf.setShort(1, len);		
		
		return lengthBuf;
	}
}
