/*
 * Netty frame decoder that splits the stream into frames of one marker byte, a two-byte length and
 * a TLV body, then passes each complete body to the serializer. The length field counts the body
 * plus lengthOffset, so the decoder waits for frameLen - lengthOffset body bytes. It matches
 * MarkerLenTLVEncoder built with the same marker, offset and swap flag.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class MarkerLenTLVDecoder extends FrameDecoder {
	
	private byte marker;
	
	private TLVMessageSerializer serializer;

	private int lengthOffset;

	private boolean swapLength;
	
	public MarkerLenTLVDecoder(byte marker, TLVMessageSerializer serializer, int lengthOffset) {
		this(marker, serializer, lengthOffset, false);
	}
	
	public MarkerLenTLVDecoder(byte marker, TLVMessageSerializer serializer, int lengthOffset, boolean swapLength) {
		this.marker = marker;
		this.serializer = serializer;
		this.lengthOffset = lengthOffset;
		this.swapLength = swapLength;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
        // wait until the marker byte and the length field are available
        if (buf.readableBytes() < 3) {
        	return null;
        }
        
        // Lets an incomplete frame rewind to the marker, so the next call reparses the header once
        // more data arrives.
        buf.markReaderIndex();
        
        byte header = buf.readByte();
        
        if(header != this.marker) {
        	// A byte other than the configured marker fails decoding with an exception.
        	throw new Exception("invalid marker byte read");
        }
        
        short frameLen = buf.readShort();
        
        // For peers that send the length in the opposite byte order.
        if(swapLength) {
        	frameLen = ChannelBuffers.swapShort(frameLen);
        	
        }
        
        // wait until the whole frame is available
        if (buf.readableBytes() < frameLen - this.lengthOffset) {
        	buf.resetReaderIndex();
        	return null;
        } else {
            // readMessage advances the reader index itself; the decoder does not cut the read off
            // at frameLen.
            return serializer.readMessage(buf);
        }
        
	}
}
