/*
 * Turns translation keys into text from "LanladexCommonMessages" bundles held by one shared
 * instance. setLocale picks the primary bundle and, for a locale with a country, a language-only
 * fallback bundle. lookup then tries the requested (or primary) bundle, then the fallback, then
 * the default-locale bundle, and returns the key itself when all three miss. getBundle builds
 * bundles on demand and caches them per locale. format substitutes arguments with MessageFormat
 * after escaping quotes.
 */
package app.resources;

import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonMessages {
	private static final Logger log = LoggerFactory.getLogger(CommonMessages.class);
	private static final CommonMessages INSTANCE = new CommonMessages();
	private ResourceBundle primaryBundle;
	private ResourceBundle fallbackBundle;
	/**
	 * Maps each requested locale to the bundle built for it. That bundle may be a language-only or
	 * echo bundle when the locale's own file failed to load.
	 */
	private final HashMap<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();
	public static CommonMessages getInstance() {
		return INSTANCE;
	}
	public final void setLocale(Locale locale) {
		primaryBundle = getBundle(locale);
		// Only a locale with a country gets a fallback: pt_PT, for example, also loads bundle
		// "pt". A later language-only locale leaves the earlier fallback in place.
		if (!"".equals(locale.getCountry())) {
			Locale fallbackLocale = new Locale(locale.getLanguage());
			fallbackBundle = getBundle(fallbackLocale);
		}
	}
	public static String translate(String key, Object... args) {
		return translate(key, null, args);
	}
	public static String translate(final String key, final Locale locale, final Object... args) {
		String translation = INSTANCE.lookup(key, locale);
		final String rtn;
		// A result equal to the key means the lookup missed or an echo bundle answered. With
		// arguments this gives "key, [args]", e.g. a missing "a.b" with 3 gives "a.b, [3]".
		// Without arguments the key is returned as is.
		if (translation != null && (!translation.equals(key) || args == null || args.length == 0)) {
			rtn = format(translation, args);
		} else {
			rtn = key + ", " + Arrays.toString(args);
		}
		return rtn;
	}
	private String lookup(String key, Locale locale) {
		try {
			return getBundle(locale).getString(key);
		} catch (MissingResourceException ex) {
			try {
				if (fallbackBundle != null) {
					try {
						return fallbackBundle.getString(key);
					} catch (MissingResourceException ignored) {
					}
				}
				// This is reached even when an explicit locale was given, so the fallback chosen
				// by setLocale can answer for that locale too.
				return getBundle(Locales.DEFAULT_LOCALE).getString(key);
			} catch (MissingResourceException missing) {
				if (!Flags.verbose) {
					String message = "Missing Resource @translation locale: " + (primaryBundle == null ? "none" : primaryBundle.getLocale());
					log.error(message, missing);
				}
				return key;
			}
		}
	}
	private ResourceBundle getBundle(Locale locale) {
		ResourceBundle rtn = null;
		while (true) {
			if (locale == null) {
				if (primaryBundle == null) {
					locale = Locales.DEFAULT_LOCALE;
					continue;
				} else {
					rtn = primaryBundle;
					break;
				}
			}
			rtn = bundleCache.get(locale);
			if (rtn != null) {
				break;
			}
			try {
				// The default locale reads the unsuffixed file. Other locales add their language
				// and country, e.g. pt_PT gives "_pt_PT" and French gives "_fr".
				String suffix = Locales.DEFAULT_LOCALE.equals(locale) ? "" : ("_" + locale.getLanguage() + (locale.getCountry().length() == 0 ? "" : ("_" + locale.getCountry())));
				if ((Flags.debugTrace && !Flags.slowMode) || Flags.verbose) {
					rtn = new KeyEchoBundle();
				} else {
					rtn = new MessageBundle(suffix, "LanladexCommonMessages");
				}
				bundleCache.put(locale, rtn);
				break;
			} catch (IOException e) {
				// Retry with the language alone before falling back to the default locale
				if (locale.getCountry().length() != 0) {
					try {
						String languageSuffix = Locales.DEFAULT_LOCALE.equals(locale) ? "" : ("_" + locale.getLanguage());
						if ((Flags.debugTrace && !Flags.slowMode) || Flags.verbose) {
							rtn = new KeyEchoBundle();
						} else {
							rtn = new MessageBundle(languageSuffix, "LanladexCommonMessages");
						}
						bundleCache.put(locale, rtn);
						break;
					} catch (IOException ignored) {
					}
				}
				// This compares by reference. Once locale is the DEFAULT_LOCALE object, a second
				// failure ends the loop instead of retrying.
				if (locale != Locales.DEFAULT_LOCALE) {
					locale = Locales.DEFAULT_LOCALE;
					continue;
				}
				if (Flags.production) {
					log.error("Missing Resource @translation", e);
				}
				// The echo bundle is not cached, so the next call tries loading again.
				rtn = new KeyEchoBundle();
				break;
			}
		}
		return rtn;
	}
	public static String format(String translation, Object... args) {
		if (args != null && args.length != 0) {
			if (Flags.debugTrace && !Flags.slowMode) {
				translation = translation + ", params: " + Arrays.toString(args);
			} else {
				// Doubling every quote makes MessageFormat print quotes literally, e.g. "don't
				// {0}" with "x" gives "don't x". The next two replaces restore "'{'" and "'}'" so
				// that a quoted brace still prints a literal brace.
				translation = translation.replace("'", "''").replace("''{''", "'{'").replace("''}''", "'}'");
				translation = MessageFormat.format(translation, args);
			}
		}
		return translation;
	}
}
