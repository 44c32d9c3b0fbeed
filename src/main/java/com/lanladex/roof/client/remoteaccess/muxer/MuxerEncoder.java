/*
 * Turns each DataMessage into a framed muxer packet. The frame is a six-byte header, then the
 * payload, then zero padding that makes the total a multiple of 16. The header holds the marker,
 * the slot, the payload length as a little-endian short, the padding count and an XOR checksum.
 * Any other message passes through unchanged.
 */
package com.lanladex.roof.client.remoteaccess.muxer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.roof.client.remoteaccess.muxer.messages.DataMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * encodes the {@link DataMessage} into custom muxer packets
 */
public class MuxerEncoder
	extends OneToOneEncoder
{
	
	public static final int HEADER_SIZE = 6;
	public static final int MAX_PACKET_SIZE = 4100;
	/**
	 * LocalServerHandler cuts outgoing buffers into slices of at most this many bytes; 4080 + 6
	 * gives 4086, padding 10, packet 4096.
	 */
	public static final int MAX_PAYLOAD_SIZE = 4080;
	private static final Logger log = LoggerFactory.getLogger(MuxerEncoder.class);
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
	{
		if (msg instanceof DataMessage) {
			ChannelBuffer payLoad = ((DataMessage) msg).getBuffer();
			int payloadSize = payLoad.readableBytes();
			// A size already on a 16-byte boundary still gets a full 16 bytes of padding: payload
			// 10 + header 6 = 16, 16 % 16 = 0, padding 16.
			int padding = 16 - (payloadSize + HEADER_SIZE) % 16;
			log.trace("payload {} padding {}", payloadSize, padding);
			ChannelBuffer header = ChannelBuffers.buffer(HEADER_SIZE);
			header.writeByte(MuxerDecoder.DATA_MARKER);
			header.writeByte(((DataMessage) msg).getSlot());
			// swapShort puts the length in little-endian order, which MuxerDecoder reverses with
			// the same call.
			header.writeShort(ChannelBuffers.swapShort((short)payloadSize));
			header.writeByte(padding);
			header.writeByte(calculateChecksum(payLoad));
			ChannelBuffer paddingBuffer = ChannelBuffers.buffer(padding);
			paddingBuffer.writeZero(padding);
			// The payload buffer is wrapped rather than copied, so its readable bytes must still
			// be intact here.
			msg = ChannelBuffers.wrappedBuffer(header, payLoad, paddingBuffer);

		}
		return msg;
	}
	
	public byte calculateChecksum(ChannelBuffer data) {
		// XORs every readable byte, then restores the reader index so the payload stays readable
		// for the wrapped frame.
		data.markReaderIndex();
		byte checksum = 0;
		while (data.readable()) {
			checksum ^= data.readByte();
		}
		data.resetReaderIndex();
		return checksum;
	}
}
