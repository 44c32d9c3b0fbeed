/*
 * Base message that adds one field-group level after its parent's fields. readFields reads a count
 * byte, then each field's id and int length, and hands each field to the extra-field handlers.
 * writeFields writes an empty group, and both methods return the parent's level count plus one.
 */
package app.recent;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

public abstract class ContainerRecord
        extends
        BaseMessage {

    public int readFields(ByteBuffer in) {
        int fields = super.readFields(in);
        // The count is a signed byte, so counts above 127 read as negative and the loop body then
        // does not run.
        int length = in.get();

        for (int i = 0; i < length; ++i) {
            int header = Serializer.readFieldId(in);
            int len = in.getInt();
            int pos = in.position();
            this.addExtraField(in, header, len, fields);
            this.readExtraField(in, pos, header, len);
        }

        return fields + 1;
    }

    public int writeFields(ByteBuffer out) {
        int fields = super.writeFields(out);
        int lengthPlaceholder = this.writeLengthPlaceholder(out);
        this.writeFieldGroup(out, (byte) 0, lengthPlaceholder, fields);
        return fields + 1;
    }

    public ContainerRecord() {
    }
}
