package vat;

import java.util.Collection;
import java.util.TreeSet;

final class CountryRate {

    /**
     * This reads the assertion status of VatRates once, at class initialization.
     */
    private static final boolean assertionsOff = !VatRates.class.desiredAssertionStatus();
    /** The country's name. */
    public final String name;
    /** The rates applicable for a specific country. */
    private final Collection<RateChange> rates;

    /**
     * Defines a vat rate which is always valid.
     *
     * @param rate The rate which is always valid.
     */
    CountryRate(String name, double rate) {
        this(name, new RateChange(rate, 0));

        // add the default rate
        rates.add(new RateChange(rate, 0));
    }

    /**
     * Defines the vat rates for a country. The more recent the date, the higher
     * its priority.
     *
     * @param rates The vat changes.
     */
    CountryRate(String name, RateChange... rates) {
        this.name = name;
        // The TreeSet follows RateChange.compareTo, newest first. A second change with the same
        // date is dropped.
        this.rates = new TreeSet<RateChange>();
        for (RateChange rate : rates) {
            this.rates.add(rate);
        }
    }

    /**
     * Gets the rate that is active at a specific date.
     *
     * @param date The date expressed in milliseconds.
     * @return The percentage of vat that should applies at this specific date.
     */
    final double rateAt(long date) {

        // The first change at or before date wins. For France at 2013-06-01, the 2014 change is
        // skipped and 19.6 is returned.
        double rate = 0;

        // check all the rates from the most to the least recent one and return the
        // first one which took effect at or before the given date.
        for (RateChange rateChange : rates) {
            if (date >= rateChange.date) {
                rate = rateChange.rate;
                return rate;
            }
        }

        // there was no rate found
        if (!assertionsOff) {
            // This is reached only when every change lies after date. It throws with assertions on
            // and returns 0 otherwise.
            throw new AssertionError("There should be at least one vat available");
        }
        return rate;
    }
}
