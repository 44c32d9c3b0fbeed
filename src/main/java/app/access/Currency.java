/*
 * Enumerates currencies, exchanged as a four-byte ordinal, so declaration order is the wire
 * format.
 */
package app.access;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;

/**
 * Enumerates currencies.
 */
public enum Currency {

    CHF, EUR, USD, UNKNOWN, BTC, GBP, CAD, SEK, NOK, DKK, HKD, AUS, RESERVED9, RESERVED10, RESERVED11;


    private static final Logger LOG = LoggerFactory.getLogger(Currency.class);

    public static Currency read(final ByteBuffer b) {
        final int val = b.getInt();
        // There are 15 constants, so values 15 and above map to UNKNOWN with a warning.
        if (val >= values().length) {
            LOG.warn("Read unknown currency: " + val);
            return UNKNOWN;
        }
        return values()[val];
    }

    public final void write(final ByteBuffer b) {
        b.putInt(ordinal());
    }


}
