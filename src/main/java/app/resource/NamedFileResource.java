/*
 * File resource whose reported name comes from a serialized name field instead of the file's own
 * name, while path, length and timestamps still come from the file. Since the class declares no
 * constructor, the name is set only by readFields.
 */
package app.resource;

import java.nio.ByteBuffer;
import app.codec2.Serializer;

public final class NamedFileResource extends FileResource
{
    private String name;

    @Override
    public String getName()
    {
        // Because equals and hashCode use getName, two such resources over the same file differ
        // when their names differ.
        return name;
    }

    @Override
    public short getTypeId()
    {
        return 1124;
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


        // Name is omitted when null, giving a count of 0 or 1.
        if(name != null) {
            ++fieldCount;
            int fieldTypePos = super.writeHeaderPlaceholder(buff, 3373707);
            Serializer.writeString(name, buff);
            super.patchLength(buff, fieldTypePos);
        }


        p = super.writeFieldGroup(buff, (byte) fieldCount, fieldCountPos, p);
        return p + 1;
    }
}
