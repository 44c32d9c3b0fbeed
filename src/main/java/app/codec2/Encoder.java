package app.codec2;

import java.util.Base64;

/**
 * Bytes as text that can stand in a URL path: base64 with '-' and '_', without padding.
 */
public final class Encoder {
	private Encoder() {
	}

	public static String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
