/*
 * In-memory resource created with an explicit name, timestamp and content. It keeps its own
 * timestamp, separate from the clock-based one in ByteArrayResource, and reports that value as the
 * last-modified time; both timestamps are serialized, each under its own label in its own class's
 * field group.
 */
package app.resource;

import java.nio.ByteBuffer;
import app.codec2.Serializer;

public final class NamedTimedByteArrayResource extends ByteArrayResource
{
    private String name;
    private long timestamp;

    public NamedTimedByteArrayResource(String name, long timestamp, byte[] data)
    {
        super(data);
        this.name = name;
        // Sets this class's timestamp only; the parent's field still holds the clock value stamped
        // by super(data).
        this.timestamp = timestamp;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public long getLastModified()
    {
        // Overrides the parent's value, so equals, hashCode and toString use the timestamp given
        // to the constructor or read from the wire.
        return timestamp;
    }

    @Override
    public short getTypeId()
    {
        return 1122;
    }

    public NamedTimedByteArrayResource() {}

    @Override
    public int readFields(ByteBuffer buff) {
        int p = super.readFields(buff);

        final byte numField = buff.get();
        for(int i = 0; i < numField; i++) {
            final int fieldStartType = Serializer.readFieldType(buff); // field struct: [type, label]
            final int fieldStartLabel = buff.getInt();
            final int fieldStartPos = buff.position();

            // This label fills this class's timestamp; the parent group's timestamp label fills
            // the parent's separate field.
            switch (fieldStartLabel) {
                /* Class specific field handlers */

                case 1225963984: // timestamp
                    this.timestamp = Serializer.readLong(buff);
                    break;

                case 3373707: // name
                    this.name = Serializer.readString(buff);
                    break;

                // fields this class does not handle itself
                default:  addExtraField(buff, fieldStartType, fieldStartLabel, p);  break;
            }

            readExtraField(buff, fieldStartPos, fieldStartType, fieldStartLabel);
        }

        return p + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buff) {
        int p = super.writeFields(buff);

        int fieldCount = 0;
        int fieldCountPos = super.writeLengthPlaceholder(buff);


        // The timestamp is always written and the name only when non-null, so the count is 1 or 2.
        ++fieldCount;
        int fieldTypePos = super.writeHeaderPlaceholder(buff, 1225963984);
        Serializer.writeLong(timestamp, buff);
        super.patchLength(buff, fieldTypePos);


        if(name != null) {
            ++fieldCount;
            fieldTypePos = super.writeHeaderPlaceholder(buff, 3373707);
            Serializer.writeString(name, buff);
            super.patchLength(buff, fieldTypePos);
        }


        p = super.writeFieldGroup(buff, (byte) fieldCount, fieldCountPos, p);
        return p + 1;
    }
}
