/*
 * Adds an empty field group after the parent's encoding. Writing always records a count of zero,
 * and reading passes every field it meets to the extra-field handlers without interpreting any.
 * Both methods return one more than the parent's count.
 */
package app.lock;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

public abstract class BaseMessage extends app.serial.reader.BaseMessage {
	
	@Override
	public int readFields(ByteBuffer buffer) {
        int size = super.readFields(buffer);
		byte tally = buffer.get();
		for (byte current = 0; current < tally; ++ current) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			addExtraField(buffer, field, id, size);
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}
	
	@Override
	public int writeFields(ByteBuffer buffer) {
		int size = super.writeFields(buffer);
		int groupIndex = writeLengthPlaceholder(buffer);
		byte tally = 0;
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}
}
