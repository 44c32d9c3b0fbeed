/*
 * Serialized list of download records with type id 1207, built on ContainerRecord so it reads and
 * writes one field-group level above it. Its own single field holds a record count followed by
 * each record's serialized form. Unknown field ids go to addExtraField.
 */
package app.recent;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class RecentDownloadList
    extends ContainerRecord
{
    public final int readFields(
        ByteBuffer in
    ) {
        int ret = super.readFields(
            in
        );

        // Signed count byte of the entries in this level's group.
        int fields = in.get();

        for (int i = 0;;++i)
        {
            if (i >= fields)
                break;

            int fieldId = Serializer.readFieldId(
                in
            );

            int fieldLength = in.getInt();

            int fieldStart = in.position();

            switch (fieldId)
            {
                case 100348293:
                    {
                        // The record count comes first; each record is read with deserialize and
                        // cast to DownloadRecord, so another message type in that position throws
                        // ClassCastException.
                        int sub = Serializer.readCount(
                            in
                        );

                        this.records = new DownloadRecord[sub];

                        for (int j = 0; j < sub; ++j)
                        {
                            DownloadRecord l = (DownloadRecord) deserialize(
                                in
                            );

                            this.records[ j ] = l;
                        }
                        break;
                    }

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

        int idx = this.writeLengthPlaceholder(
            out
        );

        int count = 0;

        // A null array writes no field and leaves count at 0. An empty array still writes the
        // field, with zero records, and reads back as an empty array rather than null.
        if (this.records != null)
        {
            ++count;

            int idx2 = this.writeHeaderPlaceholder(
                out,
                100348293
            );

            Serializer.writeCount(
                this.records.length,
                out
            );

            // Each record writes its own bytes through toBytes.
            for (DownloadRecord l : this.records)
                l.toBytes(
                    out
                );

            // Fills the field's length slot now that all records are written.
            this.patchLength(
                out,
                idx2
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
        return 1207;
    }

    public RecentDownloadList(
        DownloadRecord[] records
    ) {
        // The array is kept by reference, not copied.
        this.records = records;
    }

    /**
     * records stays null until readFields sets it.
     */
    public RecentDownloadList() {
    }

    private DownloadRecord[] records;
}
