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
        assert(len == 25);
        ByteBuffer b = buf.toByteBuffer();
        DeviceId did = new DeviceId(b);
        buf.skipBytes(25);
        return did;
	}

	@Override
	public void write(ChannelBuffer buf, Object obj) {
		DeviceId did = (DeviceId)obj;
		
		TLVPrimitiveTypeSerializer.writeShortLen(25, buf);
		ByteBuffer b = ByteBuffer.allocate(25);
		did.toBytes(b);
		((Buffer) b).flip();
		buf.writeBytes(b);
	}

	@Override
	public Class<?> getType() {
		return DeviceId.class;
	}

}
