package app.timed;

import app.access.Period;
import app.codec2.Serializer;
import clearance2.GroupRoom;
import entry.BaseEntry;

import java.nio.ByteBuffer;

/**
 * Timed element whose element type is kind. It adds no fields of its own.
 */
public final class ThirdKindEvent extends AbstractTimedElement {

    /**
     * Static and not final, so reassigning it changes the type of every later instance.
     */
    private static byte kind = 0x39;

    @Override
    public final short getTypeId() {
        return 376;
    }

    public ThirdKindEvent(BaseEntry recordedElement, BaseEntry target, Period offset, long then, GroupRoom parent) {
        super(recordedElement, target, offset, then, parent, kind);
    }

    // Legacy implementation directly dealing with encoding / decoding

    @Override
    public final int readFields(java.nio.ByteBuffer buff) {
        int size = super.readFields(buff);
        byte fieldCount = buff.get();

        for (byte fieldCounter = 0; fieldCounter < fieldCount; ++fieldCounter) {
            final int typ = Serializer.readLength(buff);
            final int ordinal = buff.getInt();
            final int oldpos = buff.position();
            // No known tags, so every field in this group goes to addExtraField.
            switch (ordinal) {
                default:
                    addExtraField(buff, typ, ordinal, size);

            }
            readExtraField(buff, oldpos, typ, ordinal);

        }
        return size + 1;
    }

    @Override
    public final int computeLength(final ByteBuffer length, final ByteBuffer content) {
        int size = super.computeLength(length, content);

        int oldpos = writeLengthPlaceholder(length);
        int oldpos2 = writeLengthPlaceholder(content);
        byte nrofFields = 0;

        // An empty group is still written, so the count byte readFields reads is present.
        writeFieldGroup(length,(byte) 0, oldpos, size);
        writeField(content, nrofFields, oldpos2, size);

        return size + 1;
    }

    // Legacy implementation directly dealing with encoding / decoding
    public ThirdKindEvent() {
    }
}
