/*
 * Entry wrapping a single KeyPair that matches every owner. Equality, hashing and text output all
 * derive from that KeyPair, and it is serialized as one optional tagged field.
 */
package entry;

import app.access.KeyPair;
import app.access.MachineId;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class LanladexEntry extends BaseEntry
	{
	private KeyPair content;

	@Override
	public final BaseEntry copy()
		{
		// The copy shares the same KeyPair reference.
		return new LanladexEntry(this.content);
		}

	private LanladexEntry(final KeyPair content)
		{
		this.content = content;
		}
	
	@Override
	public final boolean assignFrom(final BaseEntry other)
		{
		// Only another entry of this class is accepted; for any other type the content stays
		// unchanged and false is returned.
		if(other instanceof LanladexEntry)
			{
			final LanladexEntry entry = (LanladexEntry) other;
			
			this.content = entry.content;
			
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
		return 351;
		}

	@Override
	public final boolean matches(final MachineId owner)
		{
		// Ownership is ignored: every owner matches.
		return true;
		}

	@Override
	public final boolean equals(final Object that)
		{
		// Compares by calling equals on the other entry's content with this content.
		return 
			that instanceof LanladexEntry 
				? ((LanladexEntry) that).content.equals(this.content) 
				: false;
		}

	@Override
	public final String toString()
		{
		return "[Lanladex: " + this.content + "]";
		}

	@Override
	public final int hashCode()
		{
		return this.content.hashCode();
		}

	/**
	 * Leaves content null until readFields sets it; while null, writeFields emits no content
	 * field.
	 */
	public LanladexEntry()
		{
		}

	@Override
	@SuppressWarnings({"unchecked", "fallthrough"})
	public final int readFields(final ByteBuffer buffer)
		{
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
			// Content is read by KeyPair.read from the value bytes.
			case -782152010:
				this.content = KeyPair.read(buffer);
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

		if(this.content != null)
			{
			final int contentIndex = this.writeHeaderPlaceholder(buffer, -782152010);
			this.content.write(buffer);
			this.patchLength(buffer, contentIndex);
			fields++;
			}
		
		this.writeFieldGroup(buffer, fields, fieldCountPos, index);
		return index + 1;
		}
	}
