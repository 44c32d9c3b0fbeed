package vat;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/** A vat number. */
public final class VatNumber extends BaseMessage {

    /** The test vat number. */
    public static final VatNumber TEST = createTestVat();

    /** Create the test vat. */
    private static final VatNumber createTestVat() {
        // This runs during class initialization, and "TT" must be registered in CountryRates for
        // it to succeed. A failure becomes unchecked, so VatNumber fails to initialize.
        VatNumber test;
        try {
            test = new VatNumber("TT123456");
        } catch (InvalidVatException e) {
            throw new RuntimeException("Can not create test Vat with number: TT123456");
        }
        return test;
    }

    /** The vat number. */
    private String number;

    /**
     * Creates a validated vat number. The number should start with its
     * two-letter country code.
     *
     * @param number The vat number.
     * @throws InvalidVatException When the number is too short or a country code is given that is not
     *             included in this vats list.
     */
    private VatNumber(String number) throws InvalidVatException {

        // The null check must come first. Anything shorter than two characters is rejected before
        // the country prefix is taken.
        if (null == number || "".equals(number) || number.length() < 2) {
            throw new InvalidVatException(number);
        }

        // This is assigned before validation because countryCode() reads the field.
        this.number = number;

        // validate that the vat is okay
        if (!VatRates.exists(countryCode())) {

            // the country code is not supported
            throw new InvalidVatException(this.number);
        }
    }

    /**
     * This always takes the first two characters: "TT123456" gives "TT". Three-letter keys in the
     * rate table are never reached this way.
     */
    private String countryCode() {
        return number.substring(0, 2);
    }

    /**
     * The rate is looked up against the current clock on every call, so the same number can return
     * a different rate later.
     */
    public final double getPercent() {
        return VatRates.getRate(countryCode());
    }

    @Override
    public final String toString() {
        return number;
    }

    @Override
    public final short getTypeId() {
        return 331;
    }

    /**
     * Hash and equality depend only on number, which is null for an instance from the no-arg
     * constructor that has not been read yet.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((number == null) ? 0 : number.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VatNumber other = (VatNumber) obj;
        if (number == null) {
            if (other.number != null) {
                return false;
            }
        } else if (!number.equals(other.number)) {
            return false;
        }
        return true;
    }

    /**
     * This skips validation. number stays null until readFields fills it from a buffer.
     */
    public VatNumber() {
    }

    /**
     * The layout is one count byte, then a length and an int key for each field. Unknown keys are
     * handed to the extra-field handling.
     */
    @Override
    public final int readFields(ByteBuffer buffer) {
        int start = super.readFields(buffer);
        final byte totalFields = buffer.get();
        for (int fieldCounter = 0; fieldCounter < totalFields; fieldCounter++) {
            final int length = Serializer.readLength(buffer);
            final int key = buffer.getInt();
            final int position = buffer.position();
            switch (key) {
                // This key must match the one written in writeFields.
                case 116521:
                    this.number = Serializer.readString(buffer);
                    break;
                default:
                    addExtraField(buffer, length, key, start);
            }
            readExtraField(buffer, position, length, key);
        }
        return start + 1;
    }

    /**
     * The group header is reserved first and written last, once c holds the number of fields
     * actually written. A null number is omitted and not counted.
     */
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int start = super.writeFields(buffer);
        byte c = 0;
        final int groupHeaderPosition = writeLengthPlaceholder(buffer);
        if (null != this.number) {
            c++;
            final int position = writeHeaderPlaceholder(buffer, 116521);
            Serializer.writeString(this.number, buffer);
            patchLength(buffer, position);
        }
        writeFieldGroup(buffer, c, groupHeaderPosition, start);
        return start + 1;
    }
}
