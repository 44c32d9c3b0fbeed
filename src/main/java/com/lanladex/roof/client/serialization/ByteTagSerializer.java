package com.lanladex.roof.client.serialization;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Object tags of one byte.
 */
public class ByteTagSerializer implements TLVMessageSerializer.TagSerializer {

	@Override
	public int readTag(ChannelBuffer buf) {
		return buf.readByte();
	}

	@Override
	public void writeTag(ChannelBuffer buf, int tag) {
		buf.writeByte(tag);
	}
}
