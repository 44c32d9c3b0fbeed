/*
 * Serializes outgoing DiscoveryMessage objects into little-endian Netty buffers. Each buffer holds
 * the header bytes, protocol version 1, the host id bytes and the sequence number, followed by
 * each contained message written by the shared TLV discovery serializer. DiscoveryDecoder reads
 * this exact order and shares the header array, so the two sides must change together.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.roof.client.discovery.messages.DiscoveryMessage;
import com.lanladex.roof.client.discovery.messages.DiscoverySerializer;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import java.nio.ByteOrder;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

import support.TextCharsets;

public class DiscoveryEncoder extends OneToOneEncoder {
    static byte[] header = "YUACIE".getBytes(TextCharsets.CHARSET);
    private TLVMessageSerializer serializer = DiscoverySerializer.getDiscoverySerializer();

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws IllegalAccessException {
        if (msg instanceof DiscoveryMessage) {
            DiscoveryMessage discovery = (DiscoveryMessage) msg;
            
            // Starts at 256 bytes and grows as the TLV messages are appended.
            ChannelBuffer buf = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 256);
            buf.writeBytes(header);
            buf.writeShort(1); // protocol version
            buf.writeBytes(discovery.getHostId().getData());
            buf.writeShort(discovery.getSequenceNumber());
            for (Object message : discovery.getMessages()) serializer.writeMessage(message, buf);
            return buf;
        }
        // Any other message type yields null, which OneToOneEncoder does not pass downstream.
        return null;
    }
}
