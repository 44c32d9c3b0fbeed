/*
 * Declares the locales the application knows and the arrays that group them; interface fields are
 * implicitly public static final. LocaleUtil.detectLocale searches ENABLED_LOCALES in order.
 * DEFAULT_LOCALE is the final fallback both there and in bundle loading.
 */
package app.resources;

import java.util.Locale;

public interface Locales {

	Locale ENGLISH = Locale.ENGLISH;
	Locale GERMAN = Locale.GERMAN;
	Locale FRENCH = Locale.FRENCH;
	Locale ITALIAN = Locale.ITALIAN;
	Locale SPANISH = new Locale("es");
	Locale SWEDISH = new Locale("sv");
	Locale RUSSIAN = new Locale("ru");
	Locale POLISH = new Locale("pl");
	Locale CZECH = new Locale("cs");
	Locale JAPANESE = Locale.JAPANESE;
	Locale GREEK = new Locale("el");
	Locale DUTCH = new Locale("nl");
	Locale FINNISH = new Locale("fi");
	Locale DANISH = new Locale("da");
	Locale HUNGARIAN = new Locale("hu");
	Locale SLOVAK = new Locale("sk");
	Locale TURKISH = new Locale("tr");
	Locale CATALAN = new Locale("ca");
	Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;
	Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;

	Locale PORTUGUESE_PORTUGAL = new Locale("pt", "PT");
	@Deprecated
	Locale PORTUGUESE_BRAZIL = new Locale("pt", "BR");
	Locale KOREAN = Locale.KOREAN;
	@Deprecated
	Locale UKRAINIAN = new Locale("uk");

	/**
	 * This is the same object as ENGLISH, which matters because getBundle in the message classes
	 * compares against it by reference.
	 */
	Locale DEFAULT_LOCALE = ENGLISH;

	Locale GERMAN_ALIAS = GERMAN;

	Locale[] ALL_LOCALES = { GERMAN, ENGLISH, PORTUGUESE_PORTUGAL, KOREAN, FRENCH, SWEDISH, RUSSIAN, ITALIAN, SPANISH, POLISH, CATALAN, SIMPLIFIED_CHINESE, DUTCH, UKRAINIAN, HUNGARIAN, TURKISH, TRADITIONAL_CHINESE,
			PORTUGUESE_BRAZIL, DANISH, JAPANESE, CZECH, FINNISH, SLOVAK, GREEK };

	Locale[] MAIN_LOCALES = { GERMAN, ENGLISH, SPANISH, FRENCH, ITALIAN, DUTCH, PORTUGUESE_PORTUGAL, SWEDISH, SIMPLIFIED_CHINESE, DANISH, JAPANESE };
	/**
	 * This list leaves out Korean, Ukrainian, traditional Chinese and Brazilian Portuguese, so
	 * detection never returns them.
	 */
	Locale[] TRANSLATED_LOCALES = { ENGLISH, GERMAN, FRENCH, ITALIAN, SPANISH, PORTUGUESE_PORTUGAL, SWEDISH, RUSSIAN, POLISH, CZECH, JAPANESE, SIMPLIFIED_CHINESE, GREEK, DUTCH, FINNISH, DANISH, HUNGARIAN, SLOVAK,
			TURKISH, CATALAN };

	Locale[] ORDERED_LOCALES = { ENGLISH, FRENCH, GERMAN, ITALIAN, JAPANESE, SPANISH, DUTCH, SWEDISH, POLISH, RUSSIAN, SLOVAK, DANISH, CZECH, HUNGARIAN, GREEK, PORTUGUESE_PORTUGAL, SIMPLIFIED_CHINESE, TURKISH, FINNISH, };

	/**
	 * Order matters here, because detection returns the first matching entry.
	 */
	Locale[] ENABLED_LOCALES = TRANSLATED_LOCALES;

}
