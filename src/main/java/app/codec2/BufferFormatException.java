package app.codec2;

/**
 * A directory or file could not be set up as the program needs it.
 */
public class BufferFormatException extends java.io.IOException {

	public BufferFormatException(String message) {
		super(message);
	}
}
