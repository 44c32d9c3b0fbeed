package vat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class VatRatesTest {

    private static long day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
    }

    @Test
    public void rateAtTakesNewestChangeInEffectFromItsDayOn() throws Exception {
        CountryRate france = new CountryRate("France", new RateChange(20, "2014-01-01"), new RateChange(19.6, 0));
        assertEquals(19.6, france.rateAt(day("2013-06-01")), 0.0);
        assertEquals(19.6, france.rateAt(day("2014-01-01") - 1), 0.0);
        assertEquals(20, france.rateAt(day("2014-01-01")), 0.0);
    }

    @Test
    public void bothCountryCodesShareOneRateAndUnknownCodeIsZero() {
        assertTrue(VatRates.exists("NL"));
        assertEquals(21, VatRates.getRate("NL"), 0.0);
        assertEquals(VatRates.getRate("NL"), VatRates.getRate("NLD"), 0.0);
        assertFalse(VatRates.exists("XX"));
        assertEquals(0, VatRates.getRate("XX"), 0.0);
    }
}
