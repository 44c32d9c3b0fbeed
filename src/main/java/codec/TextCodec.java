package codec;

import java.util.Base64;

/**
 * Bytes as base64 text bytes, and back.
 */
public final class TextCodec {
	private TextCodec() {
	}

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] text) {
		return Base64.getDecoder().decode(text);
	}
}
