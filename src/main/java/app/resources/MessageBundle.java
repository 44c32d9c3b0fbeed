package app.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.PropertyResourceBundle;

/**
 * The messages of one locale, read from the class path resource named by the bundle's base name
 * and the locale suffix (for example "LanladexMessages_de.properties").
 */
public final class MessageBundle extends PropertyResourceBundle {

	public MessageBundle(String suffix, String baseName) throws IOException {
		super(read(baseName + suffix + ".properties"));
	}

	private static Reader read(String resource) throws IOException {
		StringBuilder text = new StringBuilder();
		try (InputStream stream = LocaleUtil.openResource(resource);
				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) != -1;) {
				text.append(buffer, 0, n);
			}
		}
		return new StringReader(text.toString());
	}
}
