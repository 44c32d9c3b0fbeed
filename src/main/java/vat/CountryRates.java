/*
 * Fills a MultiKeyMap with one CountryRate per country, registered under a three-letter and a
 * two-letter code (Greece under both EL and GR), so a lookup by any of those codes returns the
 * same object. VatNumber checks only the first two characters of a number, which is why the
 * two-letter codes matter. The single TT entry is what lets VatNumber.TEST pass validation.
 */
package vat;

import java.util.Map;

/** Country rates. */
final class CountryRates extends MultiKeyMap<String, CountryRate> {

    /**
     * The given map becomes the backing store and is filled in place, so the caller's map ends up
     * holding every entry below. A plain number gives a rate valid from time 0. A list of
     * RateChange entries is kept newest first, so rateAt returns the latest change whose parsed
     * date (local midnight in the default time zone) is not after the query time. For example,
     * France yields 19.6 before its listed change and 20 from then on.
     */
    CountryRates(Map map) {
        super(map);

        // Austria
        put(new CountryRate("Austria", 20), "AUT", "AT");
        // Belgium
        put(new CountryRate("Belgium", 21), "BEL", "BE");
        // Bulgaria
        put(new CountryRate("Bulgaria", 20), "BGR", "BG");
        // Croatia
        put(new CountryRate("Croatia", 25), "HRV", "HR");
        // Cyprus
        put(
                new CountryRate("Cyprus", new RateChange(17, 0), new RateChange(18, "2013-01-14"), new RateChange(19,
                        "2014-01-13")), "CYP", "CY");
        // Czech Republic
        put(new CountryRate("Czech Republic", new RateChange(20, 0), new RateChange(21, "2013-01-01")), "CZE", "CZ");
        // Denmark
        put(new CountryRate("Denmark", 25), "DNK", "DK");
        // Estonia
        put(new CountryRate("Estonia", 20), "EST", "EE");
        // Finland
        put(new CountryRate("Finland", new RateChange(23, 0), new RateChange(24, "2013-01-01")), "FIN", "FI");
        // France
        put(new CountryRate("France", new RateChange(19.6, 0), new RateChange(20, "2014-01-01")), "FRA", "FR");
        // Germany
        put(new CountryRate("Germany", 19), "DEU", "DE");
        // Greece
        put(new CountryRate("Greece", 23), "GRC", "EL", "GR");
        // Hungaria
        put(new CountryRate("Hungaria", 27), "HUN", "HU");
        // Ireland
        put(new CountryRate("Ireland", 23), "IRL", "IE");
        // Italia
        put(new CountryRate("Italia", new RateChange(21, 0), new RateChange(22, "2013-01-01")), "ITA", "IT");
        // Latvia
        put(new CountryRate("Latvia", 21), "LVA", "LV");
        // Lithuania
        put(new CountryRate("Lithuania", 21), "LTU", "LT");
        // Luxembourg
        put(new CountryRate("Luxembourg", 15), "LUX", "LU");
        // Malta
        put(new CountryRate("Malta", 18), "MLT", "MT");
        // Netherland
        put(new CountryRate("Netherland", new RateChange(19, 0), new RateChange(21, "2012-10-01")), "NLD", "NL");
        // Poland
        put(new CountryRate("Poland", 23), "POL", "PL");
        // Portugal
        put(new CountryRate("Portugal", 23), "PRT", "PT");
        // Romania
        put(new CountryRate("Romania", 24), "ROU", "RO");
        // Slovakia
        put(new CountryRate("Slovakia", 20), "SVK", "SK");
        // Slovenia
        put(new CountryRate("Slovenia", new RateChange(20, 0), new RateChange(22, "2013-07-01")), "SVN", "SI");
        // Spain
        put(new CountryRate("Spain", new RateChange(18, 0), new RateChange(21, "2012-09-01")), "ESP", "ES");
        // Sweden
        put(new CountryRate("Sweden", 25), "SWE", "SE");
        // Switzerland
        put(new CountryRate("Switzerland", 8), "CHE", "CH");
        // United Kingdom
        put(new CountryRate("United Kingdom", 20), "GBR", "GB");

        // Test
        put(new CountryRate("Test", 13.15), "TT");
    }
}
