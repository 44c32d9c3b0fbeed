package com.lanladex.roof.client.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanladex.roof.client.remoteaccess.muxer.messages.DisconnectReply;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

public class MarkerLenTLVDecoderTest {

	@Test
	public void aFrameWhoseHeaderArrivesInPiecesIsDecodedOnceWhole() {
		TLVMessageSerializer serializer = RemoteAccessSerializer.getMuxerAdminSerializer();
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(
			new MarkerLenTLVEncoder((byte) 70, serializer, -4, true));
		encoder.offer(new DisconnectReply((short) 5, 0));
		ChannelBuffer frame = encoder.poll();

		DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(
			new MarkerLenTLVDecoder((byte) 70, serializer, -4, true));
		// the marker and one byte of the length come first, the rest in a second segment
		decoder.offer(frame.readSlice(2));
		assertNull(decoder.poll());
		decoder.offer(frame);
		assertEquals(5, ((DisconnectReply) decoder.poll()).getSlot());
	}
}
