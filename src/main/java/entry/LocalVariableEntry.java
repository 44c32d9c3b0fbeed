/*
 * Entry naming a local variable by owner machine, program counter string and name. matches tests
 * only the owner, while equality and hashing use all three values. Each non-null value is written
 * as its own tagged field; reading dispatches by code, so field order in the data does not matter.
 */
package entry;

import app.access.MachineId;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class LocalVariableEntry extends BaseEntry
	{
	/**
	 * The only value consulted by matches.
	 */
	private MachineId owner; 
	
	private String programCounter;

	private String name;

	/**
	 * The copy shares the same owner, program counter and name references.
	 */
	@Override
	public final BaseEntry copy()
		{
		return new LocalVariableEntry(this.owner, this.programCounter, this.name);
		}
	
	private LocalVariableEntry(final MachineId owner, final String programCounter, final String name)
		{
		this.owner = owner;
		this.programCounter = programCounter;
		this.name = name;
		}
	
	@Override
	public final boolean assignFrom(final BaseEntry other)
		{
		// Copies all three values only from another entry of this class; otherwise nothing changes
		// and false is returned.
		if(other instanceof LocalVariableEntry)
			{
			final LocalVariableEntry entry = (LocalVariableEntry) other;
			
			this.owner = entry.owner;
			this.programCounter = entry.programCounter;
			this.name = entry.name;
			
			return true;
			}
		else
			{
			return false;
			}
		}
	
	@Override
	public final short getTypeId()
		{
		return 350;
		}

	@Override
	public final boolean matches(final MachineId owner)
		{
		// Calls equals on the supplied owner, so the argument must be non-null.
		return owner.equals(this.owner);
		}

	@Override
	public final boolean equals(final Object that)
		{
		// Requires all three values to be equal, each compared by calling equals on the other
		// entry's value.
		if(that instanceof LocalVariableEntry)
			{
			final LocalVariableEntry thatLocal = (LocalVariableEntry) that;
			return 
						thatLocal.owner.equals(this.owner)
					&&
						thatLocal.programCounter.equals(this.programCounter)
					&&
						thatLocal.name.equals(this.name);
			}
		else
			{
			return false;
			}
		}

	@Override
	public final String toString()
		{
		return "[Local: " + this.name + ", PC:" + this.programCounter + ", " + this.owner + "]";
		}

	@Override
	public final int hashCode()
		{
		// Combines the three hashes with multiplier 31, counting a null value as 0; with all three
		// null the result is 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.owner == null) ? 0 : this.owner.hashCode());
		result = prime * result + ((this.programCounter == null) ? 0 : this.programCounter.hashCode());
		return result;
		}

	public LocalVariableEntry()
		{
		}

	@Override
	@SuppressWarnings({"unchecked", "fallthrough"})
	public final int readFields(final ByteBuffer buffer)
		{
		// Reads a count byte, then per field a length, a code and the value; unknown codes are
		// kept as extra fields.
		int index = super.readFields(buffer);
		final byte maxCount = buffer.get();
		for(int f = 0; f < maxCount; f++)
			{
			final int size = Serializer.readFieldLength(buffer);
			final int code = buffer.getInt();
			final int valueIndex = buffer.position();
			switch(code)
				{
			default:
				this.addExtraField(buffer, size, code, index);
				break;
			case -1443801150:
				this.owner = MachineId.read(buffer);
				break;
			case -218318990:
				this.programCounter = Serializer.readString(buffer);
				break;
			case -702201564:
				this.name = Serializer.readString(buffer);
				break;
				}
				
			this.readExtraField(buffer, valueIndex, size, code);
			}
		return index + 1;
		}

	@Override
	public final int writeFields(final ByteBuffer buffer)
		{
		byte fields = 0;
		final int index = super.writeFields(buffer);
		final int fieldCountPos = this.writeLengthPlaceholder(buffer);

		// Write order (name, owner, program counter) differs from the switch order in readFields,
		// which matches by code.
		if(this.name != null)
			{
			final int nameIndex = this.writeHeaderPlaceholder(buffer, -702201564);
			Serializer.writeString(this.name, buffer);
			this.patchLength(buffer, nameIndex);
			fields++;
			}
		
		if(this.owner != null)
			{
			final int ownerIndex = this.writeHeaderPlaceholder(buffer, -1443801150);
			this.owner.write(buffer);
			this.patchLength(buffer, ownerIndex);
			fields++;
			}
		
		if(this.programCounter != null)
			{
			final int programCounterIndex = this.writeHeaderPlaceholder(buffer, -218318990);
			Serializer.writeString(this.programCounter, buffer);
			this.patchLength(buffer, programCounterIndex);
			fields++;
			}
		
		this.writeFieldGroup(buffer, fields, fieldCountPos, index);
		return index + 1;
		}
	}
