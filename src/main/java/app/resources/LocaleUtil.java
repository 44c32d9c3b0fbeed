/*
 * Picks the application locale from the JVM's user language and country, and opens classpath
 * resources as streams.
 */
package app.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocaleUtil {
	/**
	 * Picks the enabled locale matching the user's language and country.*/
	public static Locale detectLocale() {
		int javaVersion = 0;
		String javaVersionValue = System.getProperty("java.specification.version");
		// Only "1.N" version strings match. For example, "1.8" gives 8 and selects the system
		// properties, while versions such as "11" leave 0 and fall back to Locale.getDefault().
		Pattern pattern = Pattern.compile("^1\\.([0-9]+)");
		Matcher matcher = pattern.matcher(javaVersionValue);
		if (matcher.find()) {
			javaVersion = Integer.parseInt(matcher.group(1));
		}
		String language;
		String country;
		if (javaVersion >= 7) {
			language = System.getProperty("user.language");
			country = System.getProperty("user.country");
		} else {
			Locale locale = Locale.getDefault();
			language = locale.getLanguage();
			country = locale.getCountry();
		}
		if (language != null) {
			if (country != null && country.length() > 0) {
				for (Locale enabled : Locales.ENABLED_LOCALES) {
					if (language.equals(enabled.getLanguage()) && country.equals(enabled.getCountry())) {
						return enabled;
					}
				}
			}
			// Without an exact match, the first enabled locale whose language is a prefix of the
			// user language wins, e.g. pt_BR maps to PORTUGUESE_PORTUGAL.
			for (Locale enabled : Locales.ENABLED_LOCALES) {
				if (language.startsWith(enabled.getLanguage())) {
					return enabled;
				}
			}
		}
		return Locales.DEFAULT_LOCALE;
	}
	public static InputStream openResource(String resource) throws IOException {
		// A leading slash makes getResource resolve from the classpath root rather than from
		// MessageBundle's package.
		if (!resource.startsWith("/")) {
			resource = "/" + resource;
		}
		URL url = MessageBundle.class.getResource(resource);
		if (url == null) {
			throw new IOException("Resource not found: " + resource);
		}
		return url.openStream();
	}
}
