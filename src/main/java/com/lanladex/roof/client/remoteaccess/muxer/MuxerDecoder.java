package com.lanladex.roof.client.remoteaccess.muxer;

import com.lanladex.roof.client.remoteaccess.muxer.messages.DataMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class MuxerDecoder 
extends FrameDecoder
{
	/**
	 * Every data packet starts with this byte; MuxerEncoder writes the same one.
	 */
	public static final byte DATA_MARKER = (byte)'G';
	
	@Override
	protected Object decode(ChannelHandlerContext ctx,
		Channel channel, ChannelBuffer buffer)
	{
		Object data = null;
		int length;
		//big enough for the header?
		if(buffer.readableBytes() >= MuxerEncoder.HEADER_SIZE) {
			//mark the reader index so it can be reset if the packet is incomplete
			buffer.markReaderIndex();
			
			// Any other first byte means the stream is out of step, and decoding fails.
			byte marker = buffer.readByte();
			if (marker != DATA_MARKER)
				throw new RuntimeException();
			
			byte slot = buffer.readByte();
			// The length is little-endian; bytes 0x10 0x00 give 16.
			length = ChannelBuffers.swapShort(buffer.readShort());
			// Five header bytes have been read at this point. The checksum byte is still unread.
			byte padding = buffer.readByte(); // number of padding bytes
			assert padding <= 16;
			//is the whole payload there?
			if(buffer.readableBytes() >= (length + padding + 1)) {
				buffer.readByte(); // checksum, ignored
				ChannelBuffer payload = buffer.readSlice(length);
				data = new DataMessage(slot, payload);
				buffer.skipBytes(padding);
			} else {
				//reset the buffer
				buffer.resetReaderIndex();
			}
		}
		// Null tells FrameDecoder to wait for more bytes, with the reader index back at the packet
		// start.
		return data;
	}
}
