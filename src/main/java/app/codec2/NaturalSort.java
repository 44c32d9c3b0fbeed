package app.codec2;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Comparator;

/** Compares strings using natural ordering, digits inclusive. */
public final class NaturalSort {

  /**
   * Returns a new comparator using order determined by natural ordering.
   */
  public static Comparator<String> naturalOrder() {
    Collator collator = buildCollator();
    if (collator == null) {
      throw new NullPointerException("collator must not be null");
    }
    return new NaturalStringComparator(collator);
  }

  private static Collator buildCollator() {
    if (collator == null) {
      Collator originalCollator = Collator.getInstance();
      // Throws ClassCastException if the default collator is not rule-based.
      String originalRules = ((RuleBasedCollator) originalCollator).getRules();

      // Put the space right before the underscore.
      String modifiedRules = originalRules.replaceAll("<'_'", "<' '<'_'");
      try {
        collator = new RuleBasedCollator(modifiedRules);
      } catch (ParseException e) {
        // Falls back to the default ordering if the edited rules fail to parse.
        collator = originalCollator;
      }
    }
    return collator;
  }

  private static Collator collator;
}
