package vat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Represent a change of the vat percentage which happened on a specific date.
 */
final class RateChange implements Comparable {

    /**
     * This parses in the JVM default time zone and is shared through a static field.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /** The new rate. */
    public final double rate;
    /** Time from which the new rate is valid. */
    public final long date;

    /**
     * The order is reversed, so later dates sort first and a TreeSet iterates from newest to
     * oldest. Equal dates compare as 0, so a set keeps only one change per date.
     */
    @Override
    public final int compareTo(Object rc) {
        return date == ((RateChange) rc).date ? 0 : date > ((RateChange) rc).date ? -1
                : 1;
    }

    /**
     * @param rate The new rate.
     * @param date The date from which the vat rate is valid. Needs to be formatted:
     *            yyyy-MM-dd
     */
    RateChange(double rate, String date) {
        // A date not in yyyy-MM-dd form throws an unchecked exception while the rate table is
        // being built.
        this(rate, parseDate(date));
    }

    /**
     * Parse a date given in the format yyyy-MM-dd.
     */
    private static final long parseDate(String date) {
        try {
            return DATE_FORMAT.parse(date).getTime();
        } catch (ParseException e) {

            // this should not happen as the dates are defined at compile
            // time.
            throw new RuntimeException("This should not happen!", e);
        }
    }

    /** Rate valid from date. */
    RateChange(double rate, long date) {
        // date is in milliseconds since the epoch, so 0 makes the rate valid from the epoch on.
        this.rate = rate;
        this.date = date;
    }

    @Override
    public final String toString() {
        return String.format("%s(%s, %s)", RateChange.class.getSimpleName(), rate, date);
    }
}
