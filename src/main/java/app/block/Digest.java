package app.block;

import app.codec2.ValueUtils;
import app.codec2.Formats;
import app.codec2.Serializer;
import codec.Digester;

import java.nio.ByteBuffer;

/**
 * Model class for digesting raw bytes into an internal format.
 * <p>
 * A digest is a 10 byte value that identifies the content of a block.
 * Digests can be used in keys for maps, which makes using a byte
 * array all but unhandy. 
 */
public final class Digest {

	
	/** Fixed byte sequence fed to the digester around the content. */
	private static final byte[] mask;
	static {
		byte[] seq = new byte[64];
		for (int i = 0; i < seq.length; i++)
			seq[i] = (byte)(i * 31); 
		mask = seq;
	}
	
	/**
	 * The constant digest of the empty block.
	 */
	public static final Digest EMPTY = Digest.read(ByteBuffer.wrap(Formats.hexToBytes("50F00768D58595D36B76")));
	
	private final byte[] value;
	
	/**
	 * Consumes exactly 10 bytes from the buffer.
	 */
	public Digest(ByteBuffer from) {
		value = new byte[10];
		from.get(value);
	}
	
	/**
	 * Digests a block as raw bytes.
	 * 
	 * The digester output is folded into 10 bytes by XOR.
	 * 
	 * @param block The raw bytes to digest
	 */
	public Digest(final byte[] block) {
		this.value = new byte[10];
		// The mask both seeds the digester and is fed again after the content, so changing it
		// changes every digest computed here.
		final Digester digester = new Digester(mask);
		digester.update(block);
		// append the mask 20 times after the content
		for (int i=0; i < 20; i++) digester.update(mask);
		// Folds the output by XOR. Output byte i goes into value[i % 10], so a 20-byte output
		// gives value[k] = out[k] ^ out[k + 10].
		final byte[] longValue = digester.digest();
		for (int i=0; i < longValue.length; i++)
			value[i % value.length] ^= longValue[i];
	}
	
	
	/**
	 * Internal accessor to the raw byte array of the digest.
	 */
	public final byte[] getValue() { return value; } 

	/** Hash code from the raw representation */
	@Override public final int hashCode() { return (this.value[0] << 24) | (this.value[1] << 16) | (this.value[8] << 8) | this.value[9]; }
	@Override public final boolean equals(Object other) { return other != null && other instanceof Digest && ValueUtils.equalBytes(((Digest)other).value , this.value); }
	
	public final void write(ByteBuffer to) { to.put(value); }

	@Override public final String toString() {
		return Serializer.encode(value);
	}

	/**
	 * Consumes 10 bytes. The bytes are copied, so later changes to the buffer do not affect the
	 * digest.
	 */
	public static Digest read(ByteBuffer from) {
		return new Digest(from);
	}

	public static Digest fromBytes(byte[] data) {
		return read(ByteBuffer.wrap(data));
	}
	
}
