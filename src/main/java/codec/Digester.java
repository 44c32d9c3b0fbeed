/*
 * Computes digests with a SHA-256 engine from CryptoUtils. The constructor feeds initial data,
 * update appends more, and digest finishes into a fresh buffer. compute and computeKey hash key
 * bytes followed by data, then call reset in finally, so each of their instances is used once.
 */
package codec;

import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.common.security.provider.Digest;
import hashing.Hash160;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Helper class to compute message digests using the central crypto provider abstraction.
 * 
 *
 */
public class Digester {
	private Digest engine;

	public Digester(byte[] data) {
		engine = CryptoUtils.createSha256Digest();
		update(data);
	}

	public final void reset() {
		// Releases the engine through dispose rather than reinitializing it; the static helpers
		// call this last.
		engine.dispose();
	}

	public final void update(byte[] data) {
		update(ByteBuffer.wrap(data));
	}
	
	private void update(ByteBuffer buffer) {
		engine.update(buffer);
	}
	
	public final byte[] digest() {
		byte[] bytes = new byte[engine.getDigestSize()];
		final ByteBuffer buffer = ByteBuffer.allocate(engine.getDigestSize());
		engine.doFinal(buffer);
		((Buffer) buffer).flip();
		buffer.get(bytes);
		
		return bytes;
	}

	public final byte[] truncatedDigest(int length) {
		final byte[] digest = digest();
		assert digest.length >= length;
		if(digest.length != length) {
			final byte[] ret = new byte[length];
			// Takes the middle bytes of the digest. For a 32-byte digest and length 20, the offset
			// is (32-20)/2 = 6, so bytes 6 to 25 are returned.
			System.arraycopy(digest, (digest.length - length) / 2, ret, 0, ret.length);
			return ret;
		} else {
			return digest;
		}
	}
	
	public final Hash160 digestKey() {
		return new Hash160(truncatedDigest(20));
	}
	
	public final long hashStream(final InputStream is, final long length) throws IOException {
		// The buffer holds at most 512000 bytes; a length of 0 skips reading entirely. Reading
		// continues until end of stream rather than stopping at length, and the stream is closed
		// even on failure.
		final int s = (int) Math.min(512000L, length);
		byte[] buff = new byte[s];

		long read = 0L;
		
		try {
			int readBytes = s == 0 ? -1 : is.read(buff);
			
			while(readBytes != -1) {
				read += readBytes;
				update(ByteBuffer.wrap(buff, 0, readBytes));
				readBytes = is.read(buff);
			}
		} finally {
			is.close();
		}
		
		return read;
	}

	// Convenience methods:
	
	public static byte[] compute(byte[] key, byte[] data) {
		Digester digest = new Digester(key);
		try {
			digest.update(data);
			return digest.digest();
		} finally {
			digest.reset();
		}
	}
	
	public static Hash160 computeKey(byte[] key, byte[] data) {
		Digester digest= new Digester(key);
		try {
			digest.update(data);
			return digest.digestKey();
		} finally {
			digest.reset();
		}
	}
	
}
