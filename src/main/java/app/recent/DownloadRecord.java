/*
 * Serialized record of one download: a key pair, a name and a timestamp, with type id 1206. Its
 * fields are written after the parent's as a group of entries, each prefixed with an id and a
 * length. Reading dispatches on the field id and passes unknown ids to addExtraField, so a record
 * carrying other fields still reads. RecencyComparator orders these records by getTimestamp.
 */
package app.recent;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

public final class DownloadRecord
    extends BaseMessage
{
    public final long getTimestamp()
    {
        return this.timestamp;
    }

    public final int readFields(
        ByteBuffer in
    ) {
        int ret = super.readFields(
            in
        );

        // A signed count byte gives how many id, length and value entries follow.
        int fields = in.get();

        for (int i = 0;;++i)
        {
            if (i >= fields)
                break;

            int fieldId = Serializer.readFieldId(
                in
            );

            int fieldLength = in.getInt();

            // fieldStart, fieldLength and the id are passed to readExtraField after every field,
            // whether the switch knew the id or not.
            int fieldStart = in.position();

            switch (fieldId)
            {
                case -855019709:
                    {
                        this.hash = KeyPair.read(
                            in
                        );
                        break;
                    }
                case 486480214:
                    {
                        this.name = Serializer.readString(
                            in
                        );
                        break;
                    }
                case -1189244553:
                    {
                        this.timestamp = Serializer.readLong(
                            in
                        );
                        break;
                    }
                // Unknown ids go to addExtraField together with the level count ret.
                default:
                    {
                        this.addExtraField(
                            in,
                            fieldId,
                            fieldLength,
                            ret
                        );
                    }
            }
            this.readExtraField(
                in,
                fieldStart,
                fieldId,
                fieldLength
            );
        }
        return ret + 1;
    }

    public final int writeFields(
        ByteBuffer out
    ) {
        int ret = super.writeFields(
            out
        );

        // Reserves the group's length slot; writeFieldGroup fills it once count is known.
        int idx = this.writeLengthPlaceholder(
            out
        );

        int count = 0;

        // hash and name are skipped when null, but the timestamp is always written, so count runs
        // from 1 to 3. Example: hash null and name set gives count 2.
        if (this.hash != null)
        {
            ++count;

            // Each field gets a header with its id and a length slot, which patchLength fills
            // after the value is written.
            int idx2 = this.writeHeaderPlaceholder(
                out,
                -855019709
            );

            this.hash.write(
                out
            );

            this.patchLength(
                out,
                idx2
            );
        }

        ++count;

        int idx3 = this.writeHeaderPlaceholder(
            out,
            -1189244553
        );

        Serializer.writeLong(
            this.timestamp,
            out
        );

        this.patchLength(
            out,
            idx3
        );

        if (this.name != null)
        {
            ++count;

            int idx4 = this.writeHeaderPlaceholder(
                out,
                486480214
            );

            Serializer.writeString(
                this.name,
                out
            );

            this.patchLength(
                out,
                idx4
            );
        }

        this.writeFieldGroup(
            out,
            (byte)count,
            idx,
            ret
        );
        return ret + 1;
    }

    public final short getTypeId()
    {
        return 1206;
    }

    private KeyPair hash;

    private long timestamp;

    private String name;
}
