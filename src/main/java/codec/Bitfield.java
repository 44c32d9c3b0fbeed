/*
 * Stores a fixed-length sequence of bits packed eight per byte and serializes it to a ByteBuffer.
 * Bit i lives in byte i/8 under MASKS[i%8]. write always emits version 2: a version byte, the bit
 * length as a varint, a two-byte header size, a header of varint run lengths, and then only the
 * bytes that are neither 0xFF nor 0. The header runs cycle through all-0xFF, literal, all-zero and
 * literal bytes. read accepts version 1 (raw bytes) or version 2. A length of zero decodes to the
 * shared EMPTY instance, which copy and equals treat by identity.
 */
package codec;

import app.codec2.Serializer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import protocol.BaseRuntimeException;

public class Bitfield implements Cloneable {
	/**
	 * EMPTY has zero length and a null byte array. copy returns the same object, and equals
	 * matches it only against itself.
	 */
	public static final Bitfield EMPTY = new Bitfield();
	
	/**
	 * Bit numbering within a byte starts at the least significant bit, so bit 10 of the field is
	 * byte 1 under mask 0x04.
	 */
	private static final byte[] MASKS = new byte[] {
		0x01, // bit 0 of a byte
		0x02,
		0x04,
		0x08,
		0x10,
		0x20,
		0x40,
		(byte)0x80, // bit 7 of a byte
	};
	

	private int length;
	
	protected byte[] bytes;

	@Override
	public Object clone() {
		return copy();
	}
	
	protected Bitfield() { // Used to create EMPTY and copies
	}
	
	public Bitfield(int length) {
		this(length, new byte[bytesFor(length)]);
	}
	
	private Bitfield(int length, byte[] bytes) {
		this.length = length;
		this.bytes = bytes;
	}
	
	/**
	 * Version 1 copies raw bytes. Version 2 reads the header sequentially through the buffer
	 * position. Literal bytes are read by absolute index from srcNext, so the two cursors do not
	 * disturb each other. Java evaluates getShort before position(), so srcNext is the header size
	 * added to the position just after the short. That is the first literal byte.
	 */
	private Bitfield(final ByteBuffer buffer, byte version, final int len) {
		this(len);
		
		if (version == 1) {
			buffer.get(bytes);
		} else {		
			int byteOffset = 0;
			// The raw bytes follow the run-length header whose size precedes it
			int srcNext = buffer.getShort() + buffer.position();

			while (byteOffset < bytes.length) {
				// Each pass reads up to four run lengths in the writer's order: ones, literal,
				// zeros, literal. Stopping as soon as the array is full matches the writer, which
				// stops emitting runs at the same point.
				int nextOnes = runEnd(byteOffset, Serializer.readVarInt(buffer), bytes.length);

				while(byteOffset < nextOnes) {
					bytes[byteOffset++] = (byte) 0xFF;
				}
				
				if (byteOffset == bytes.length) break;

				int nextStraight = runEnd(byteOffset, Serializer.readVarInt(buffer), bytes.length);

				while(byteOffset < nextStraight) {
					bytes[byteOffset++] = buffer.get(srcNext++);
				}
				
				if (byteOffset == bytes.length) break;
				
				// Skip the run of zero bytes
				byteOffset = runEnd(byteOffset, Serializer.readVarInt(buffer), bytes.length);
				
				if (byteOffset == bytes.length) break;

				nextStraight = runEnd(byteOffset, Serializer.readVarInt(buffer), bytes.length);

				while(byteOffset < nextStraight) {
					bytes[byteOffset++] = buffer.get(srcNext++);
				}
			}

			((Buffer) buffer).position(srcNext);			
		}
	}
	
	/**
	 * Rounds up to whole bytes: length 8 gives 1 and length 9 gives 2. Integer division truncates
	 * toward zero, so length 0 also gives 1.
	 */
	private static int bytesFor(int length) {
		return ((length - 1) / 8) + 1;
	}
	
	/**
	 * Rejects a negative run or one that ends past limit, so a corrupt header throws instead of
	 * writing outside the array. For example, offset 3, run 5 and limit 6 throws.
	 */
	private static int runEnd(int byteOffset, int run, int limit) {
		if (run < 0 || run > limit - byteOffset) {
			throw new BaseRuntimeException("Invalid bitfield run " + run + " at " + byteOffset);
		}
		return byteOffset + run;
	}
	
	public final void set(int bit) {
		assert bit >= 0 && bit < length : "bit " + bit + " (len " + length + ")";
		int arrayPos = bit/8;
		int mask = bit%8;
		bytes[arrayPos] |= MASKS[mask];
	}

	public final void flip(int bit) {
		assert bit >= 0 && bit < length : "bit " + bit + " (len " + length + ")";
		int arrayPos = bit/8;
		int mask = bit%8;
		bytes[arrayPos] ^= MASKS[mask];
	}
	
	public final void clear(int bit) {
		// flip toggles the bit, so it is only applied when the bit is currently set.
		if (get(bit)) flip(bit);
	}
	
	public final boolean get(int bit) {
		assert bit >= 0 && bit < length : bit + ", " + length;
		int arrayPos = bit/8;
		int mask = bit%8;
		return (bytes[arrayPos] & MASKS[mask]) != 0;
	}
	
	public final int getLength() {
		return length;
	}
	
	@Override
	public String toString() {
		String result = "";
		for (int i = 0; i < length; ++i) {
			result += get(i) ? "1" : "0";
		}
		
		return result;
	}
	

	public final Bitfield copy() {
		final Bitfield ret;

		if(this == EMPTY) {
			ret = EMPTY;
		} else {
			// Gives the copy its own array, so later set or flip calls on either object do not
			// affect the other.
			ret = new Bitfield();
			ret.bytes = new byte[bytes.length];
			ret.length = length;
			System.arraycopy(bytes, 0, ret.bytes, 0, bytes.length);
		}
		
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		if(obj instanceof Bitfield) {
			if(this == EMPTY) {
				ret = obj == EMPTY;
			} else if(obj != EMPTY) {
				Bitfield other = (Bitfield)obj;
				// Lengths are compared first, then every byte in the array, including any unused
				// high bits of the last byte.
				if(other.length == this.length) {
					ret = true;
					for(int i = 0; i < bytes.length; i++) {
						if(bytes[i] != other.bytes[i]) {
							ret = false;
							break;
						}
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public int hashCode() {
		return length ^ Arrays.hashCode(bytes);
	}

	public final void write(final ByteBuffer buffer) {
		
		buffer.put((byte)2);  // Bitfield version
		
		if(this == EMPTY) {
			Serializer.writeVarInt(buffer, 0);
			return;
		}
		
		Serializer.writeVarInt(buffer, length);
		
		// Reserves a short for the header size; it is patched once all runs are known.
		int posAskedOffset = buffer.position();
		int endPos;
		buffer.putShort((short) 0);

		// Example: bytes FF FF 3C 00 00 give runs 2 (ones), 1 (literal) and 2 (zeros). The loop
		// then stops at the end of the array, and 3C is the only literal written.
		for(int byteOffset = 0; byteOffset < bytes.length; ) {
			int nextOnes = byteOffset;
			
			while((nextOnes < bytes.length) && (bytes[nextOnes] == (byte) 0xFF)) {
				nextOnes++;
			}
			
			Serializer.writeVarInt(buffer, nextOnes - byteOffset);

			if (nextOnes == bytes.length) break;

			int nextStraight = nextOnes;
			
			while((nextStraight < bytes.length) && (bytes[nextStraight] != (byte) 0xFF) && (bytes[nextStraight] != 0)) {
				nextStraight++;
			}
			
			Serializer.writeVarInt(buffer, nextStraight - nextOnes);

			if (nextStraight == bytes.length) break;

			nextOnes = nextStraight;
			while((nextOnes < bytes.length) && (bytes[nextOnes] == 0)) {
				nextOnes++;
			}
			
			Serializer.writeVarInt(buffer, nextOnes - nextStraight);

			if (nextOnes == bytes.length) break;

			nextStraight = nextOnes;
			while((nextStraight < bytes.length) && (bytes[nextStraight] != (byte) 0xFF) && (bytes[nextStraight] != 0)) {
				nextStraight++;
			}

			Serializer.writeVarInt(buffer, nextStraight - nextOnes);
			byteOffset = nextStraight;
		}
		
		endPos = buffer.position();
		
		((Buffer) buffer).position(posAskedOffset);
		
		assert (endPos - posAskedOffset) < Short.MAX_VALUE : "pos diff " + (endPos - posAskedOffset);
		
		// The stored size excludes the short itself, matching the reader, which adds it to the
		// position after the short.
		buffer.putShort((short)(endPos - posAskedOffset - 2));
		((Buffer) buffer).position(endPos);
		
		// Literals are emitted in array order, which is the order the reader consumes them run by
		// run.
		for(int i = 0; i < bytes.length; i++) {
			if((bytes[i] != (byte) 0xFF) && (bytes[i] != 0)) {
				buffer.put(bytes[i]);
			}
		}
	}
	
	public static Bitfield read(ByteBuffer buffer) {
		byte version = buffer.get();
		assert version == 1 || version == 2 : "version " + version;
		
		int len = Serializer.readVarInt(buffer);
		
		if (len==0)  {
			return EMPTY;
		} else if (len < 0) {
			throw new BaseRuntimeException("Invalid bitfield length " + len);
		} else if (version == 1 && bytesFor(len) > buffer.remaining()) {
			throw new BaseRuntimeException("Bitfield length " + len + " exceeds the remaining data");
		} else {
			return new Bitfield(buffer, version, len);	
		}
	}

	/**
	 * Shifts every bit above the given bit down by one, clears the old top bit, then decrements
	 * length. The array shrinks when the new length needs fewer bytes; for example, removing from
	 * length 9 leaves length 8 in one byte.
	 */
	public final void remove(int bit) {
		for (int j = bit; j < (length - 1); ++j) {
			if (get(j + 1)) {
				set(j);
			} else {
				clear(j);
			}
		}
		
		clear(length - 1);
		--length;
		
		if (bytesFor(length) < bytes.length) {
			byte[] newBytes = new byte[bytesFor(length)];
			System.arraycopy(bytes, 0, newBytes, 0, newBytes.length);
			bytes = newBytes;
		}
	}
}
