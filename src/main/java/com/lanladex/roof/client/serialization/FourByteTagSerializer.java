package com.lanladex.roof.client.serialization;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Object tags of four bytes.
 */
public class FourByteTagSerializer implements TLVMessageSerializer.TagSerializer {

	@Override
	public int readTag(ChannelBuffer buf) {
		return buf.readInt();
	}

	@Override
	public void writeTag(ChannelBuffer buf, int tag) {
		buf.writeInt(tag);
	}
}
