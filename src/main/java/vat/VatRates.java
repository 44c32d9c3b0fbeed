/*
 * Answers VAT questions by country code from one CountryRates table, built when the class is
 * initialized.
 */
package vat;

import java.util.HashMap;

/**
 * Rates used for calculating vat per country.
 */
public class VatRates {

    private static final MultiKeyMap<String, CountryRate> RATES = new CountryRates(new HashMap<String, CountryRate>());

    public static double getRate(String countryCode) {

        final long date = System.currentTimeMillis();
        final CountryRate countryRate = RATES.get(countryCode);
        // Unknown codes yield 0 rather than an exception; exists tells them apart.
        return null == countryRate ? 0 : countryRate.rateAt(date);
    }

    public static boolean exists(String countryCode) {
        return null != RATES.get(countryCode);
    }
}
