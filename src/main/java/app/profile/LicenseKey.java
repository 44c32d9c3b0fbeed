package app.profile;

import app.codec2.Serializer;
import app.common.BufferWriter;
import java.nio.ByteBuffer;

/**
 * A licence or voucher key as the user types and reads it. It only holds and formats the key: it
 * makes none and checks none.
 */
public final class LicenseKey implements BufferWriter {

	private final String key;

	public LicenseKey(String key) {
		this.key = key;
	}

	public static LicenseKey fromBytes(ByteBuffer buffer) {
		return new LicenseKey(Serializer.readString(buffer));
	}

	@Override
	public final void toBytes(ByteBuffer buffer) {
		Serializer.writeString(key, buffer);
	}

	/**
	 * Groups of four characters joined by dashes: "ABCD12EF9" reads "ABCD-12EF-9".
	 */
	public final String formatKey() {
		StringBuilder out = new StringBuilder(key.length() + key.length() / 4);
		for (int i = 0; i < key.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				out.append('-');
			}
			out.append(key.charAt(i));
		}
		return out.toString();
	}
}
