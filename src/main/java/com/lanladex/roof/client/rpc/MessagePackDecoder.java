package com.lanladex.roof.client.rpc;

import java.io.EOFException;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

import org.jboss.netty.handler.codec.frame.FrameDecoder;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;

/**
 * Turns buffered bytes into one msgpack Value per call, or returns null when a complete value is
 * not yet available.
 */
public class MessagePackDecoder extends FrameDecoder {

	protected MessagePack msgpack;

	public MessagePackDecoder(MessagePack msgpack) {
		this.msgpack = msgpack;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel ch, ChannelBuffer buffer) throws Exception {
		Value value = null;
		if (buffer.readable()) {
			// The mark lets an incomplete value be rolled back, so the same bytes are read again
			// once more data arrives.
			buffer.markReaderIndex();
			ByteBuffer bb = buffer.toByteBuffer();
			int startPos = bb.position();
			try {
				value = msgpack.createBufferUnpacker(bb).readValue();
				int endPos = bb.position();
				// The unpacker reads a ByteBuffer view, so the ChannelBuffer is advanced by hand. For
				// example, a 7-byte value moves bb from 0 to 7, and 7 bytes are skipped.
				int readBytes = endPos - startPos;
				buffer.skipBytes(readBytes);
			} catch (EOFException e) {
				buffer.resetReaderIndex();
			}
		}
		return value;
	}

}
