/*
 * Serializable message holding an optional array of ElementKey rules, written as one field with an
 * array length followed by each key.
 */
package settings;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class RuleListSettings extends BaseMessage {

    private ElementKey[] rules;
    
    @Override
    public final short getTypeId() {
        return 2506;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int size = super.readFields(buffer);
        final byte numberOfFields = buffer.get();
        // Same count-byte loop as the other settings messages: field type, header id, then the
        // value.
        for (int i = 0; i < numberOfFields; i++) {
            final int type = Serializer.readFieldType(buffer);
            final int header = buffer.getInt();
            final int pos = buffer.position();
            switch (header) {
            // The array is allocated from the stored length and filled by ElementKey.read in
            // order; a length of zero yields an empty array, not null.
            case -1450320544:
                final int rulesLength = Serializer.readArrayLength(buffer);
                this.rules = new ElementKey[rulesLength];
                for (int j = 0; j < rulesLength; j++) {
                    ElementKey o = ElementKey.read(buffer);
                    this.rules[j] = o;
                }
                break;
            
            default:
                addExtraField(buffer, type, header, size);
            }
            readExtraField(buffer, pos, type, header);
        }
        return size + 1;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        int size = super.writeFields(buffer);
        final int lengthPos = writeLengthPlaceholder(buffer);
        byte fieldCount = 0;
        int fieldStart;
        // A null array writes no field, so the group count is zero and a later read leaves rules
        // null. An empty array is written with length zero and reads back as empty.
        if (this.rules != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -1450320544);
            Serializer.writeArrayLength(this.rules.length, buffer);
            for (ElementKey o : this.rules) {
                o.write(buffer);
            }
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, fieldCount, lengthPos, size);
        return size + 1;
    }
    
   
}
