package app.codec2;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparators for names as people read them.
 */
public final class CollatorFactory {
	private CollatorFactory() {
	}

	/** Compares names in the order of the default locale, ignoring case and accents first. */
	public static Comparator<String> naturalOrder() {
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.SECONDARY);
		return new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(a, b);
			}
		};
	}
}
