/*
 * Holds a VAT registration (VatNumber, company name, country code) as a serializable message.
 * writeFields writes each non-null field as a keyed, length-prefixed entry in a counted group.
 * readFields reads the count and assigns each entry by its key. The public no-arg constructor
 * leaves all fields null, and readFields is the only code here that sets them. Equality and
 * hashing use all three fields.
 */
package vat;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/** A vat registration. */
public final class VatRegistration extends BaseMessage {

    /** The vat number. */
    private VatNumber vatNumber;
    /** Name of the company. */
    private String companyName;
    /** Country code. */
    private String countryCode;

    /**
     * Gets the vat number.
     *
     * @return The vat number.
     */
    public final VatNumber getVatNumber() {
        return vatNumber;
    }

    @Override
    public final short getTypeId() {
        return 334;
    }

    @Override
    public final int hashCode() {
        // All three fields are dereferenced here and in equals, so a registration whose buffer
        // lacked any of the keys throws NullPointerException when it is hashed or compared.
        int result = 31 + countryCode.hashCode();
        result = 31 * result + companyName.hashCode();
        result = 31 * result + vatNumber.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VatRegistration other = (VatRegistration) obj;
        if (!countryCode.equals(other.countryCode))
            return false;
        if (!companyName.equals(other.companyName))
            return false;
        if (!vatNumber.equals(other.vatNumber))
            return false;
        return true;
    }

    @Override
    public final String toString() {
        return String.format("%s(%s, %s, %s)", VatRegistration.class.getSimpleName(), vatNumber, companyName, countryCode);
    }

    public VatRegistration() {
    }

    /**
     * Fields are matched by key, not position, so the order written in writeFields does not
     * matter here. Unknown keys go to the extra-field handling.
     */
    @Override
    public final int readFields(ByteBuffer buffer) {
        int start = super.readFields(buffer);
        // The field count is a single byte, matching the byte counter c in writeFields, and the
        // loop runs once per written entry, not once per known field.
        final byte totalFields = buffer.get();
        for (int fieldCounter = 0; fieldCounter < totalFields; fieldCounter++) {
            final int length = Serializer.readLength(buffer);
            final int key = buffer.getInt();
            // Each entry is a length, then an int key, then the payload starting at this position,
            // which is handed to readExtraField together with the length.
            final int position = buffer.position();
            switch (key) {
                case (116521):
                    // The VAT number is a nested message read through deserialize, the counterpart
                    // of toBytes in writeFields, while the other two fields are plain strings.
                    this.vatNumber = (VatNumber)deserialize(buffer);
                    break;
                case (-508582744):
                    this.companyName = Serializer.readString(buffer);
                    break;
                case (-1413455689):
                    this.countryCode = Serializer.readString(buffer);
                    break;
                default:
                    addExtraField(buffer, length, key, start);
            }
            readExtraField(buffer, position, length, key);
        }
        return start + 1;
    }

    /**
     * Null fields are neither written nor counted in c. Each key must match a case in readFields.
     */
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int start = super.writeFields(buffer);
        byte c = 0;
        // The group header's slot is reserved before any field is written, and writeFieldGroup
        // fills in the count once c is known. For example, the count is 2 when vatNumber is null.
        final int groupHeaderPosition = writeLengthPlaceholder(buffer);
        if (null != this.countryCode) {
            c++;
            final int position = writeHeaderPlaceholder(buffer, -1413455689);
            Serializer.writeString(this.countryCode, buffer);
            patchLength(buffer, position);
        }
        if (null != this.companyName) {
            c++;
            final int position = writeHeaderPlaceholder(buffer, -508582744);
            Serializer.writeString(this.companyName, buffer);
            patchLength(buffer, position);
        }
        if (null != this.vatNumber) {
            c++;
            final int position = writeHeaderPlaceholder(buffer, 116521);
            this.vatNumber.toBytes(buffer);
            patchLength(buffer, position);
        }
        writeFieldGroup(buffer, c, groupHeaderPosition, start);
        return start + 1;
    }
}
