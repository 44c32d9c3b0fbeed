package com.lanladex.roof.client.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanladex.roof.client.remoteaccess.RemoteAccessSerializer;
import com.lanladex.roof.client.remoteaccess.muxer.messages.DisconnectReply;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class TLVMessageSerializerTest {

	@Test
	public void muxerMessagesRoundTripAndUnknownTagsAreRejected() throws Exception {
		TLVMessageSerializer serializer = RemoteAccessSerializer.getMuxerAdminSerializer();
		ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
		serializer.writeMessage(new DisconnectReply((short) 200, -3), buf);
		// tag, then SLOT and STTS fields each as field tag, length and value
		assertEquals(4 + (4 + 1 + 2) + (4 + 1 + 4), buf.readableBytes());

		DisconnectReply reply = (DisconnectReply) serializer.readMessage(buf);
		assertEquals(200, reply.getSlot());
		assertEquals(-3, reply.getStatus());
		assertEquals(0, buf.readableBytes());

		buf.writeInt(TLVMessageSerializer.getTag("NONE"));
		try {
			serializer.readMessage(buf);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void lengthsUseAtMostThreeSevenBitGroups() {
		ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
		TLVPrimitiveTypeSerializer.writeLen(300, buf);
		assertEquals(3, buf.readableBytes());
		assertEquals(300, TLVPrimitiveTypeSerializer.readLen(buf));

		buf.writeBytes(new byte[] { (byte) 0x81, (byte) 0x80, (byte) 0x80, 0x01 });
		try {
			TLVPrimitiveTypeSerializer.readLen(buf);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
