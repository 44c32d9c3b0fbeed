/*
 * Holds a country code string as a value object, made only inside the class, either as the default
 * constant or by readFrom decoding what writeTo wrote. Equality and hashing follow the code
 * string, and toString gives the country's display name in the message locale.
 */
package app.codec2;

import app.resources.Messages;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

public class CountryCode {

    private static final Map<String, Continent> CONTINENTS = new CountryContinentMap();
    private static final CountryCode SWITZERLAND = new CountryCode("CH");

    public static final CountryCode DEFAULT = SWITZERLAND;

    private final String countryCode;

    private CountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final void writeTo(ByteBuffer bb) {

        // A format byte of 1 precedes the string, and readFrom consumes and asserts it before
        // reading, so writer and reader must change together.
        bb.put((byte) 1); // version
        Serializer.writeString(countryCode, bb);
    }

    public static CountryCode readFrom(ByteBuffer bb) {

        byte b = bb.get(); // version
        assert b == 1;

        return new CountryCode(Serializer.readString(bb));
    }

    @Override
    public boolean equals(Object obj) {

        return obj instanceof CountryCode && ((CountryCode) obj).countryCode.equals(countryCode);
    }

    @Override
    public int hashCode() {

        return countryCode.hashCode();
    }

    @Override
    public String toString() {

        return countryCode == null ? null : new Locale("", countryCode).getDisplayCountry(Messages.getLocale());
    }
}
