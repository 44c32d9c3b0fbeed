package com.lanladex.roof.client.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.discovery.messages.BrowseMessage;
import com.lanladex.roof.client.discovery.messages.DeviceInfo;
import com.lanladex.roof.client.discovery.messages.DiscoveryMessage;
import com.lanladex.roof.client.discovery.messages.HostId;
import com.lanladex.roof.client.discovery.messages.InfoMessage;

import device.DeviceType;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

public class DiscoveryCodecTest {

	private static ChannelBuffer encode(DiscoveryMessage message) {
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new DiscoveryEncoder());
		encoder.offer(message);
		return encoder.poll();
	}

	private static Object decode(ChannelBuffer packet) {
		DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(new DiscoveryDecoder());
		decoder.offer(packet);
		return decoder.poll();
	}

	@Test
	public void anInfoPacketDecodesToTheDevicesItWasBuiltFrom() {
		DeviceId nas = new DeviceId(0x1122334455L, 0x66778899AAL, 0x0102030405060708L);
		DiscoveryMessage sent = new DiscoveryMessage(new HostId(nas), (short) 7);
		sent.addMessage(new BrowseMessage());
		sent.addMessage(new InfoMessage(new DeviceInfo[] { new DeviceInfo(DeviceType.NAS, "cellar", nas) }));

		DiscoveryMessage received = (DiscoveryMessage) decode(encode(sent));

		assertEquals(7, received.getSequenceNumber());
		assertEquals(nas.getLocalId1(), received.getHostId().toDeviceId().getLocalId1());
		assertEquals(2, received.getMessages().size());
		assertTrue(received.getMessages().get(0) instanceof BrowseMessage);
		DeviceInfo info = ((InfoMessage) received.getMessages().get(1)).getDeviceInfos()[0];
		assertEquals("cellar", info.getName());
		assertEquals(DeviceType.NAS.getValue(), info.getDeviceType());
		assertEquals(nas, info.getDeviceId());
	}

	private static ChannelBuffer browsePacket() {
		DiscoveryMessage browse = new DiscoveryMessage(new byte[12], (short) 1);
		browse.addMessage(new BrowseMessage());
		return encode(browse);
	}

	@Test
	public void packetsOfAnotherProtocolOrVersionAreDropped() {
		ChannelBuffer packet = browsePacket();
		packet.setByte(0, 'X');
		assertNull(decode(packet));

		ChannelBuffer other = browsePacket();
		// the version follows the six header bytes
		other.setShort(6, 2);
		assertNull(decode(other));

		assertTrue(decode(browsePacket()) instanceof DiscoveryMessage);
	}
}
