/*
 * Custom TLV serializer for DeviceId values, which writes a short length of DeviceId.LEN followed
 * by the id's own byte form and reads that layout back.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.serialization.ITLVSerializer;
import com.lanladex.roof.client.serialization.TLVPrimitiveTypeSerializer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class DeviceIdSerializer implements ITLVSerializer {

	@Override
	public Object read(ChannelBuffer buf) {
        int len = TLVPrimitiveTypeSerializer.readLen(buf);
        assert(len == DeviceId.LEN);
        // toByteBuffer exposes the readable bytes from the reader index without moving it, so the
        // skip below is what advances past the id.
        ByteBuffer b = buf.toByteBuffer();
        DeviceId did = new DeviceId(b);
        // Skips exactly DeviceId.LEN bytes, whatever length was read.
        buf.skipBytes(DeviceId.LEN);
        return did;
	}

	@Override
	public void write(ChannelBuffer buf, Object obj) {
		DeviceId did = (DeviceId)obj;
		
		TLVPrimitiveTypeSerializer.writeShortLen(DeviceId.LEN, buf);
		// Sized exactly to the id; the flip limits writeBytes to the bytes toBytes wrote.
		ByteBuffer b = ByteBuffer.allocate(DeviceId.LEN);
		did.toBytes(b);
		((Buffer) b).flip();
		buf.writeBytes(b);
	}

	@Override
	public Class<?> getType() {
		return DeviceId.class;
	}

}
