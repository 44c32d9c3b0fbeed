/*
 * Encodes and decodes an account record of nine optional fields as a count byte followed by tagged
 * entries keyed by an int field id. Eight fields are strings and one is a boxed Long timestamp.
 * readFields and writeFields each first delegate to the superclass and keep its returned size,
 * which goes to readUnknownField or writeRecordHeader and is returned plus one. Reading accepts
 * entries in any order and leaves fields absent from the buffer at their current values, so a
 * fresh instance keeps its nulls. Writing skips every null field and emits the rest in a fixed
 * order.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class AccountRecord extends AbstractMessage {

    private String address;
    private String city;
    private String region;
    private String country;
    /**
     * Boxed so that an unset timestamp stays null and is left out of the encoding instead of being
     * written as zero.
     */
    private Long createdAt;
    private String alias;
    private String phone;
    private String email;
    private String name;

    public AccountRecord() {
        super(false, (byte) 0);
    }

    @Override
    public final short getTypeId() {
        return 2980;
    }

    @Override
    public final int readFields(ByteBuffer data) {
        int size = super.readFields(data);

        // The count is a signed byte, so a stored value above 127 reads as negative and the loop
        // below runs zero times.
        byte fieldsCount = data.get();
        int tag;
        int fieldValue;
        int position;
        for (byte i = 0; i < fieldsCount; i++) {
            // each entry: tag, int id, then the value
            tag = Serializer.readTag(data);
            fieldValue = data.getInt();
            // Recorded before the value is read, so finishField receives the start of the value
            // for known and unknown ids alike.
            position = data.position();
            switch (fieldValue) {
                case -1005400924:
                    phone = Serializer.readString(data);
                    break;
                case -1464230928:
                    country = Serializer.readString(data);
                    break;
                case -265713450:
                    address = Serializer.readString(data);
                    break;
                case 2022412465:
                    alias = Serializer.readString(data);
                    break;
                case 110541305:
                    city = Serializer.readString(data);
                    break;
                case 950394699:
                    name = Serializer.readString(data);
                    break;
                case -48940800:
                    region = Serializer.readString(data);
                    break;
                case 1491319626:
                    email = Serializer.readString(data);
                    break;
                case 55126294:
                    createdAt = Serializer.readLong(data);
                    break;
                // Ids not matched above go to readUnknownField with the tag, the id and the
                // superclass size, and the entry still ends with finishField.
                default:
                    readUnknownField(data, tag, fieldValue, size);
            }
            finishField(data, position, tag, fieldValue);
        }

        return size + 1;
    }

    @Override
    public final int writeFields(ByteBuffer data) {
        int size = super.writeFields(data);

        byte fieldsCount = 0;
        // The bound from beginRecord is held until every field is written, then passed to
        // writeRecordHeader together with the final count.
        int bound = beginRecord(data);
        int position;

        if (email != null) {
            fieldsCount++;
            position = beginField(data, 1491319626);
            Serializer.writeString(email, data);
            endField(data, position);
        }

        if (name != null) {
            fieldsCount++;
            position = beginField(data, 950394699);
            Serializer.writeString(name, data);
            endField(data, position);
        }

        if (alias != null) {
            fieldsCount++;
            position = beginField(data, 2022412465);
            Serializer.writeString(alias, data);
            endField(data, position);
        }

        if (region != null) {
            fieldsCount++;
            position = beginField(data, -48940800);
            Serializer.writeString(region, data);
            endField(data, position);
        }

        if (country != null) {
            fieldsCount++;
            position = beginField(data, -1464230928);
            Serializer.writeString(country, data);
            endField(data, position);
        }

        if (phone != null) {
            fieldsCount++;
            position = beginField(data, -1005400924);
            Serializer.writeString(phone, data);
            endField(data, position);
        }

        // longValue is called only after the null check, so a null timestamp is skipped rather
        // than throwing a NullPointerException.
        if (createdAt != null) {
            fieldsCount++;
            position = beginField(data, 55126294);
            Serializer.write(createdAt.longValue(), data);
            endField(data, position);
        }

        if (city != null) {
            fieldsCount++;
            position = beginField(data, 110541305);
            Serializer.writeString(city, data);
            endField(data, position);
        }

        if (address != null) {
            fieldsCount++;
            position = beginField(data, -265713450);
            Serializer.writeString(address, data);
            endField(data, position);
        }

        // fieldsCount equals the number of non-null fields, from 0 for an empty record up to 9
        // when every field is set.
        writeRecordHeader(data, fieldsCount, bound, size);

        return size + 1;
    }
}
