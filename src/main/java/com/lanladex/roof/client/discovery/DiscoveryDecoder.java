/*
 * Turns incoming Netty buffers into DiscoveryMessage objects, reading the layout DiscoveryEncoder
 * writes. That layout is the encoder's header bytes, a version short that must be 1, a 12-byte
 * host id and a sequence short, followed by TLV messages read by the shared discovery serializer
 * until no bytes remain. Objects that are not buffers pass through unchanged. Buffers with a wrong
 * header, a wrong version or too few bytes yield null, and OneToOneDecoder forwards nothing for
 * null.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.roof.client.discovery.messages.DiscoveryMessage;
import com.lanladex.roof.client.discovery.messages.DiscoverySerializer;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

import org.jboss.netty.buffer.ChannelBuffer;

import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

import app.lock.request.SignatureTypeMessage;

public class DiscoveryDecoder extends OneToOneDecoder {
    private TLVMessageSerializer serializer = DiscoverySerializer.getDiscoverySerializer();

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, SignatureTypeMessage {
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer buf = (ChannelBuffer) msg;
            // Buffers failing this size test are too short to hold a packet and are dropped.
            if (buf.readableBytes() >= DiscoveryEncoder.header.length + 16) {
                // The 16 extra bytes are version (2) + host id (12) + sequence number (2), so the
                // fixed part can be read in full before any TLV data.
                try {
                    for (int i=0; i < DiscoveryEncoder.header.length; i++) {
                        if (buf.readByte() != DiscoveryEncoder.header[i]) { 
                            return null;
                        }
                    }
                    short protVersion = buf.readShort();
                    if (protVersion != 1) return null;
    
                    byte[] hostId = new byte[12];
                    buf.readBytes(hostId);
                    short seqNr = buf.readShort();
                    DiscoveryMessage discovery = new DiscoveryMessage(hostId, seqNr);
                    while (buf.readable()) discovery.addMessage(serializer.readMessage(buf));
                    return discovery;
                }
                catch (IndexOutOfBoundsException ex) {
                    return null; // ignore malformed packet
                }
            }
            return null;
        }
        return msg;
    }
}
