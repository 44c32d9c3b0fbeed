package transport;

import app.codec2.Serializer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Thrown when a checksum failure (either header or full packet) is found.
 * 
 */
public final class ChecksumException extends IOException {

	public ChecksumException(ByteBuffer buffer) {
		super("Invalid checksum in " + buffer + ", " + Serializer.describe(buffer));
	}
}
