/*
 * Resource held entirely in memory: the byte array is the content, its length is the resource
 * length, and the modification time is the server clock at construction unless a serialized value
 * replaces it. Both fields travel in this class's field group, which is read and written after the
 * AbstractResource group.
 */
package app.resource;

import codec.ServerClock;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import app.codec2.Serializer;

public abstract class ByteArrayResource extends AbstractResource
{
    private byte[] data;
    private long timestamp;

    public ByteArrayResource(final byte[] data)
    {
        this.data = data;
        // Stamped once at construction; it does not change when the array is later replaced by
        // readFields.
        timestamp = ServerClock.currentTime();
    }

    @Override
    public final InputStream openStream()
    {
        // Each call gives a fresh stream over the same array, so callers can read the content
        // repeatedly.
        return new ByteArrayInputStream(data);
    }

    @Override
    public final long getLength()
    {
        return data.length;
    }

    @Override
    public final boolean isDirectory()
    {
        return false;
    }

    @Override
    public long getLastModified()
    {
        return timestamp;
    }

    @Override
    public int readFields(ByteBuffer buff) {
        int p = super.readFields(buff);

        final byte numField = buff.get();
        for(int i = 0; i < numField; i++) {
            final int fieldStartType = Serializer.readFieldType(buff); // field struct: [type, label]
            final int fieldStartLabel = buff.getInt();
            final int fieldStartPos = buff.position();

            switch (fieldStartLabel) {
                /* Class specific field handlers */

                case 108290: // timestamp
                    this.timestamp = Serializer.readLong(buff);
                    break;

                case 3076010: // data [byte]
                {
                    final int dataLength = Serializer.readLength(buff);
                    // The declared length is checked before allocating: a length of 10 with only 4
                    // bytes left in the buffer, or any negative length, throws instead of
                    // allocating.
                    if (dataLength < 0 || dataLength > buff.remaining())
                    {
                        throw new BufferUnderflowException();
                    }
                    this.data = new byte[dataLength];
                    buff.get(this.data);
                    break;
                }

                // fields this class does not handle itself
                default:  addExtraField(buff, fieldStartType, fieldStartLabel, p);  break;
            }

            readExtraField(buff, fieldStartPos, fieldStartType, fieldStartLabel);
        }

        return p + 1;
    }

    @Override
    public int writeFields(ByteBuffer buff) {
        int p = super.writeFields(buff);

        int fieldCount = 0;
        int fieldCountPos = super.writeLengthPlaceholder(buff);


        // The data field is omitted when null, whereas the timestamp below is always written, so
        // the count is 1 or 2.
        if(data != null) {
            ++fieldCount;
            int fieldTypePos = super.writeHeaderPlaceholder(buff, 3076010);
            Serializer.writeLength(data.length, buff);
            buff.put(data);
            super.patchLength(buff, fieldTypePos);
        }


        ++fieldCount;
        int fieldTypePos = super.writeHeaderPlaceholder(buff, 108290);
        Serializer.writeLong(timestamp, buff);
        super.patchLength(buff, fieldTypePos);


        // The count goes into the placeholder reserved earlier, once the number of written fields
        // is known.
        p = super.writeFieldGroup(buff, (byte) fieldCount, fieldCountPos, p);
        return p + 1;
    }

    /**
     * Leaves data null and timestamp 0 until readFields fills them.
     */
    public ByteArrayResource() {}
}
