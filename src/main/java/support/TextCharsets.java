package support;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set for text on the wire: UTF-8 under each name its callers use.
 */
public final class TextCharsets {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final Charset UTF8 = UTF_8;
	public static final Charset CHARSET = UTF_8;

	private TextCharsets() {
	}
}
