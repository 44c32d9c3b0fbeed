/*
 * Reads and writes a ByteBlob holding an encoded certificate, as a length followed by the raw
 * bytes.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.roof.client.serialization.ITLVSerializer;
import com.lanladex.roof.client.serialization.TLVObjectSerializer;
import com.lanladex.roof.client.serialization.TLVPrimitiveTypeSerializer;

import app.certificate.ByteBlob;

import org.jboss.netty.buffer.ChannelBuffer;

public class EncodedX509CertificateSerializer implements ITLVSerializer {

	@Override
	public Class<?> getType() {
		return ByteBlob.class;
	}

	@Override
	public Object read(ChannelBuffer buf) {
        int len = TLVPrimitiveTypeSerializer.readLen(buf);
        // Rejects a negative length, or one larger than the buffered bytes, before allocating;
        // e.g. a length of 500 with 200 bytes readable throws instead of reading past the data.
        if (len < 0 || len > buf.readableBytes()) {
        	throw new IndexOutOfBoundsException("invalid certificate length: " + len);
        }
        byte[] data = new byte[len];
        buf.readBytes(data);
        return new ByteBlob(data);
	}

	@Override
	public void write(ChannelBuffer buf, Object obj) {
		// Reserves the length slot; the position returned is passed to endWriteObject once the
		// bytes are written.
		int lenPosition = TLVObjectSerializer.startWriteObject(buf);

		ByteBlob b = (ByteBlob)obj;
		buf.writeBytes(b.getData());
		
		TLVObjectSerializer.endWriteObject(buf, lenPosition);
	}
}
