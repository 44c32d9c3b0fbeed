/*
 * Abstract base for entries compared by message type id, with copy and assign operations supplied
 * by subclasses. It owns no serialized fields; reading passes every field to extra-field storage
 * and writing emits an empty group that subclasses follow with their own.
 */
package entry;

import app.access.MachineId;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public abstract class BaseEntry extends BaseMessage
	{
	/**
	 * Cloning uses the subclass copy rather than Object.clone.
	 */
	@Override
	public Object clone()
		{
		return this.copy();
		}

	public abstract boolean matches(MachineId owner);

	public abstract BaseEntry copy();

	public abstract boolean assignFrom(BaseEntry other);

	/** Whether other is a sync endpoint of the same kind as this one. */
	public boolean isCompatibleWith(BaseEntry other) {
		// Compatibility is decided only by equal type ids; null is never compatible.
		return other != null && other.getTypeId() == getTypeId();
	}
	
	@Override
	public int readFields(ByteBuffer buffer)
		{
		int index = super.readFields(buffer);
		final byte maxCount = buffer.get();
		for(int f = 0; f < maxCount; f++)
			{
			final int size = Serializer.readFieldLength(buffer);
			final int code = buffer.getInt();
			final int valueIndex = buffer.position();
			
			this.addExtraField(buffer, size, code, index);
			this.readExtraField(buffer, valueIndex, size, code);
			}
		return index + 1;
		}

	@Override
	public int writeFields(ByteBuffer buffer)
		{
		// Zero own fields are written, but the group header and count placeholder are still
		// emitted.
		final byte fields = 0;
		final int index = super.writeFields(buffer);
		final int fieldCountPos = this.writeLengthPlaceholder(buffer);

		this.writeFieldGroup(buffer, fields, fieldCountPos, index);
		return index + 1;
		}
	}
