/*
 * Holds a 20-byte token loaded from a file named UploadToken in a base directory. When allowed,
 * the token is instead generated with SecureRandom and written to that file. It serializes as the
 * raw 20 bytes, with no version or length prefix. Equality and hashing use the byte contents.
 */
package upload;

import app.codec2.Serializer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;
import sys.ArrayUtils;
import sys.IoUtils;

/**
 * Holds a 20-byte token which is read from disk or randomly generated
 *
 */
public final class UploadToken implements Serializable {
	
	/**
	 * EMPTY is all zeros; generateToken discards any all-zero result, so a generated token never
	 * equals it.
	 */
	public static final UploadToken EMPTY = new UploadToken(new byte[20]);
	
	
	private byte[] bytes;
	
	private UploadToken(byte[] bytes) {
		this.bytes = bytes;
	}

	public UploadToken(File baseDir, final boolean forceToWrite) throws IOException {
		final File tokenFile = new File(baseDir, "UploadToken");
		
		try {
			bytes = IoUtils.readFile(tokenFile);
			
			// A file of any other size is treated like a missing file: rethrown unless
			// forceToWrite is set, otherwise replaced.
			if (bytes.length != 20) {
				throw new FileNotFoundException();
			}
		} catch (FileNotFoundException fnfEx) {
			if(!forceToWrite) {
				throw fnfEx;
			}
			
			bytes = generateToken();
			
			// Creates missing parent directories so that opening the output file can succeed.
			tokenFile.getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(tokenFile);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		}
	}
	
	private UploadToken(ByteBuffer buffer) {
		// Consumes exactly 20 bytes from the buffer.
		bytes = new byte[20];
		buffer.get(bytes);
	}
	
	private static byte[] generateToken() {
		Random random;
		byte[] tmpBytes;
		do {
			random = new SecureRandom();
			tmpBytes = new byte[20];
			random.nextBytes(tmpBytes);
		} while (ArrayUtils.equalBytes(tmpBytes, EMPTY.bytes));
		
		return tmpBytes;
	}
	
	@Override
	public int hashCode() {
		return ArrayUtils.hashBytes(bytes);
	}

	@Override
	public boolean equals(Object obj) {
		
		final byte[] objBytes = ((UploadToken)obj).bytes;
		return ArrayUtils.equalBytes(bytes, objBytes);
	}
	
	
	public static UploadToken read(ByteBuffer buffer) {
		return new UploadToken(buffer);
	}

	
	public final void write(ByteBuffer buffer) {
		buffer.put(bytes);
	}
	
	@Override
	public String toString() {
		return "Token " + Serializer.toHex(bytes);
	}

}
