/*
 * Translates keys from "LanladexMessages" bundles through one shared instance that holds a primary
 * bundle, an optional language-only fallback and a per-locale cache. Every static entry point ends
 * in format, which looks the key up and then substitutes parameters. lookup passes null to
 * getBundle, so it reads the bundle chosen by setLocale, or the default-locale bundle before any
 * setLocale call. currentLocale is separate: it reads the application context's language settings
 * and never consults the bundles.
 */
package app.resources;

import app.AppContexts;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Same lookup as CommonMessages, but it reads "LanladexMessages" bundles and always starts from the
 * primary bundle.
 */
public class Messages {
	private static final Logger log = LoggerFactory.getLogger(Messages.class);
	private static final Messages INSTANCE = new Messages();

    private ResourceBundle primaryBundle;
    private ResourceBundle fallbackBundle;
    private final Map<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();

    public static Messages getInstance() {
        return INSTANCE;
    }

    public final void setLocale(Locale locale) {
        primaryBundle = getBundle(locale);
        String country = locale.getCountry();
        // A country-qualified locale such as pt_PT also loads "pt" as a fallback for keys its own
        // file lacks.
        if (country.length() > 0) {
            Locale fallbackLocale = new Locale(locale.getLanguage());
            fallbackBundle = getBundle(fallbackLocale);
        }
    }

	/** Translates a key without parameter substitution. */
	public static String translate(String key) {
		// Empty parameters skip MessageFormat, so quotes and braces in the text come back
		// unchanged.
		return format(key);
	}
	/** Translates a key and substitutes the given parameters. */
	public static String translate(String key, Object... params) {
		return format(key, params);
	}

	/** Escapes single quotes and allows using given objects on braces. */
	private static String format(String key, Object... params) {
		String translation = INSTANCE.lookup(key, null);
		final String rtn;
		// A result equal to the key, with parameters given, yields "key, [params]", e.g. a missing
		// "x" with 1 and 2 gives "x, [1, 2]".
		if (translation != null && (!translation.equals(key) || params == null || params.length == 0)) {
			if (params != null && params.length != 0) {
				// Debug tracing shows the raw text with its parameters appended instead of
				// substituting them.
				if (Flags.debugTrace && !Flags.slowMode) {
					translation = translation + ", params: " + Arrays.toString(params);
				} else {
					// Quotes are doubled so MessageFormat prints them literally. "'{'" and "'}'"
					// are then restored so that quoted braces stay literal.
					translation = translation.replace("'", "''").replace("''{''", "'{'").replace("''}''", "'}'");
					translation = MessageFormat.format(translation, params);
				}
				rtn = translation;
			} else {
				rtn = translation;
			}
		} else {
			rtn = key + ", " + Arrays.toString(params);
		}
		return rtn;
	}

	private String lookup(String key, Locale locale) {
		try {
			return getBundle(null).getString(key);
		} catch (MissingResourceException ex) {
			try {
				if (fallbackBundle != null) {
					try {
						return fallbackBundle.getString(key);
					} catch (MissingResourceException ignored) {
					}
				}
				// This is the last resort before returning the key. A miss here is logged when
				// Flags.verbose is false.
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
				String suffix = Locales.DEFAULT_LOCALE.equals(locale) ? "" : ("_" +
								locale.getLanguage() +
								(locale.getCountry().length() == 0 ? ""
										: ("_" + locale.getCountry())));

				// Verbose mode, or debug tracing without slow mode, swaps in a bundle that echoes
				// keys. Every key then reads as missing and comes back with its parameters.
				if ((Flags.debugTrace && !Flags.slowMode) || Flags.verbose) {
					rtn = new KeyEchoBundle();
				} else {
					rtn = new MessageBundle(suffix,
							"LanladexMessages");
				}

				bundleCache.put(locale, rtn);
				break;
			} catch (IOException e) {
				// Retry with the language alone before falling back to the default locale
				if (locale.getCountry().length() != 0) {
					try {
						String languageSuffix = Locales.DEFAULT_LOCALE.equals(locale) ? "" : ("_" +
										locale.getLanguage());
						if ((Flags.debugTrace && !Flags.slowMode) || Flags.verbose) {
							rtn = new KeyEchoBundle();
						} else {
							rtn = new MessageBundle(languageSuffix,
									"LanladexMessages");
						}
						bundleCache.put(locale, rtn);
						break;
					} catch (IOException ignored) {
					}
				}
				// This is a reference comparison: switching to the DEFAULT_LOCALE object lets the
				// next failure end the loop with an echo bundle.
				if (locale != Locales.DEFAULT_LOCALE) {
					locale = Locales.DEFAULT_LOCALE;
					continue;
				}
				if (Flags.production) {
					log.error("Missing Resource @translation", e);
				}
				rtn = new KeyEchoBundle();
				break;
			}
		}
		return rtn;
	}

	public static Locale currentLocale() {
		// Resolves from the application settings once the context is initialized, and otherwise
		// returns DEFAULT_LOCALE. This is independent of the bundle set by setLocale.
		return AppContexts.isInitialized() ? AppContexts.getInstance().getSettings().getLanguageSettings().resolveLocale() : Locales.DEFAULT_LOCALE;
	}

	// The same lookups under the names that callers use.

	public static String get(String key) {
		return translate(key);
	}

	/**
	 * The two ints are boxed into a two-element parameter array.
	 */
	public static String get(String key, int first, int second) {
		return translate(key, first, second);
	}

	public static String getString(String key) {
		return translate(key);
	}

	public static String TRANSLATE(String key, Object... params) {
		return translate(key, params);
	}

	public static Locale getLocale() {
		return currentLocale();
	}
}
