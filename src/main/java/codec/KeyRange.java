/*
 * Holds a pair of shorts, from and to, and serializes them as a BaseMessage field group under type
 * id 2851, the id MessageFactory maps to KeyRange. FULL spans the entire short range; NULL has
 * from above to. Ranges sort by from, then by to, and from doubles as the partition key.
 */
package codec;

import app.common.PartitionKeyed;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

/**
 * Provide a class for holding a simple range of shorts.
 *
 */
public final class KeyRange extends BaseMessage implements PartitionKeyed, Comparable  {
	public static final KeyRange FULL = new KeyRange(Short.MIN_VALUE, Short.MAX_VALUE);
	public static final KeyRange NULL = new KeyRange(Short.MAX_VALUE, Short.MIN_VALUE);
	private short from;
	private short to;

	public final int compareTo(Object o)
    {
        // Both shorts widen to int before subtracting, so even -32768 minus 32767 gives -65535
        // without overflow.
        int i = from - ((KeyRange)o).from;
        if(i == 0)
            i = to - ((KeyRange)o).to;
        return i;
    }
	
	private KeyRange (short from, short to) {
		this.from = from;
		this.to = to;
	}
	
	@Override
	public final short getPartitionKey() {
		return from;
	}
	
	@Override
	public final String toString() {
		// Any range equal in value to NULL, not just the constant itself, prints the marker.
		if (this.equals(KeyRange.NULL)) {
			return "NULL_KEYRANGE";
		} else {
			return "From " + from + " to " + to;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (((KeyRange)o).from == from) {
			if (((KeyRange)o).to == to) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return from | (to << 16);
	}

	@Override
	public final short getTypeId() {
		return (short)2851;
	}
	
	public KeyRange() {
		
	}
	


	public final int readFields(final ByteBuffer buffer)
	{
		int size = super.readFields(buffer);

		// The leading byte gives the field count. Each field has a length and an int id. The two
		// known ids fill to and from; any other id goes to addExtraField. readExtraField runs
		// after every field with the field's start position.
		for(int count = buffer.get(), i = 0; i < count; i++)
		{
			int fieldLen = Serializer.readFieldLength(buffer);
			int fieldId = buffer.getInt();
			int posAskedOffset = buffer.position();
			switch(fieldId)
			{
			case -1907681455:
				to = Serializer.readShort(buffer);
				break;
			case -1850809430:
				from = Serializer.readShort(buffer);
				break;
			default:
				addExtraField(buffer, fieldLen, fieldId, size);
				break;
			}
			readExtraField(buffer, posAskedOffset, fieldLen, fieldId);
		}

		// Returns one more than the superclass result, the same level writeFields reports.
		return size + 1;
	}

	public final int writeFields(ByteBuffer buffer) {
		int ret = super.writeFields(buffer);

		// Each field is written as a header placeholder, its value, then a length patch.
		// writeFieldGroup closes the group with a count of 2, covering the two fields.
		int startPos = writeLengthPlaceholder(buffer);
		int posAskedOffset = writeHeaderPlaceholder(buffer, -1907681455);
		Serializer.writeShort(to, buffer);
		patchLength(buffer, posAskedOffset);
		posAskedOffset = writeHeaderPlaceholder(buffer, -1850809430);
		Serializer.writeShort(from, buffer);
		patchLength(buffer, posAskedOffset);
		writeFieldGroup(buffer, (byte) 2, startPos, ret);
		
		return ret + 1;
	}
	
	

}
