/*
 * Holds a short box number, read from and written to a buffer as a 0x01 marker byte followed by
 * two bytes. Instances come only from read(), and ordering, equality and hash all use the number
 * alone.
 */
package net.jalriro.address;

import app.common.BufferWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;

public class BoxId implements BufferWriter, Comparable {
	
	// Fields:
	
	private static final Logger log = LoggerFactory.getLogger(BoxId.class);
	
	private final short number;
	
	// Constructors:
	
	@Override
	public int compareTo(Object other) {
		BoxId otherId = (BoxId) other;
		// Both numbers are shorts, so the int difference cannot overflow. For example, 32767 -
		// (-32768) = 65535 stays positive.
		return number - otherId.number; 
	}
	
	private BoxId(ByteBuffer buffer) {
		byte network = buffer.get();
		// The marker is checked only when assertions are enabled; otherwise any byte is consumed.
		assert  (network == 0x01) : network;
		number = buffer.getShort();
	}
	
	public static BoxId read(ByteBuffer buffer) {
		return new BoxId(buffer);
	}
	
	@Override
	public void toBytes(ByteBuffer buffer) {
		buffer.put((byte) 0x01);
		buffer.putShort(number);
	}
	
	
	// Accessors:
	
	@Override
	public int hashCode() {
		return number;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		// Any other class, a subclass included, gives false and logs an error instead of throwing.
		if (getClass() != other.getClass()) {
			log.error("This is likely a bug, compared BoxId to " + other);
			return false;
		}
		BoxId otherId = (BoxId) other;
		return this.number == otherId.number;
	}
	
	@Override
	public String toString() {
		return "boxId " + String.valueOf(number);
	}

}
