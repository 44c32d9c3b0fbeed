/*
 * Holds an entry's title, hidden and read-only flags and a priority byte, and moves them to and
 * from a ByteBuffer as tagged fields. writeFields emits each field as a header with an id, the
 * payload and a patched length. readFields dispatches on those same ids, so the ids in the two
 * methods must match pairwise. clone and copy both build a fresh instance from the four values.
 */
package app.metadata;

import app.serial.reader.BaseMessage;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * Holds the title, flags and priority of an entry.
 * 
 */
public class EntryInfo extends BaseMessage {

	@Override
	public Object clone() {
		return this.copy();
	}
	
	protected String title;
	protected boolean hidden;
	protected boolean readOnly;
	protected byte priority;

	public EntryInfo(String title, boolean hidden, boolean readOnly,
			byte priority) {
		super();
		this.title = title;
		this.hidden = hidden;
		this.readOnly = readOnly;
		this.priority = priority;
	}
	

    public EntryInfo copy() {
    	return new EntryInfo(title,hidden,readOnly,priority);
    }


	/**
	 * The title is compared null-safely, so two entries with null titles and equal flags and
	 * priority are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EntryInfo))
			return false;
		EntryInfo ei = (EntryInfo) o;
		return (title == null ? ei.title == null : title.equals(ei.title)) && ei.hidden == hidden
				&& ei.readOnly == readOnly && ei.priority == priority;
	}

	@Override
	public int hashCode() {
		// Boolean hash codes are fixed constants. hidden's is shifted 16 bits so that two equal
		// flags do not cancel out in the XOR. priority is sign-extended to int before it is mixed
		// in.
		return (new Boolean(hidden).hashCode() << 16)
				^ new Boolean(readOnly).hashCode() ^ (title == null ? 0 : title.hashCode()) ^ priority;
	}

	// serialization section
	public EntryInfo() {
	}

	@Override
	public short getTypeId() {
		return 1450;
	}

	@Override
	public int readFields(ByteBuffer buf) {
		int start = super.readFields(buf);
		byte numFields = buf.get();
		for (int i = 0; i < numFields; i++) {
			int field_size = Serializer.readFieldLength(buf);
			int id = buf.getInt();
			int start_pos = buf.position();
			switch (id) {

			case 3373707:
				this.title = Serializer.readString(buf);
				break;

			case -1422950650:
				this.hidden = Serializer.readBoolean(buf);
				break;
				

			case 1686617550:
				this.readOnly = Serializer.readBoolean(buf);
				break;
				

			case -1553050926:
				this.priority = Serializer.readByte(buf);
				break;
				

			default:
				this.addExtraField(buf, field_size, id, start);
			}

			this.readExtraField(buf, start_pos, field_size, id);
		}
		return start + 1;
	}

	@Override
	public int writeFields(ByteBuffer buf) {
		byte fld = 0;
		int start = super.writeFields(buf);

		int field_size_pos = writeLengthPlaceholder(buf);

		fld++;
		int fld_pos = writeHeaderPlaceholder(buf, -1422950650);
		Serializer.writeBoolean(hidden, buf);
		patchLength(buf, fld_pos);

		fld++;
		fld_pos = writeHeaderPlaceholder(buf, 1686617550);
		Serializer.writeBoolean(readOnly, buf);
		patchLength(buf, fld_pos);

		fld++;
		fld_pos = writeHeaderPlaceholder(buf, -1553050926);
		Serializer.writeByte(priority, buf);
		patchLength(buf, fld_pos);

		// The title is written only when it is non-null. Reading a message without it leaves title
		// at its prior value, which is null for the no-arg constructor.
		if (title != null) {
			fld++;
			fld_pos = writeHeaderPlaceholder(buf, 3373707);
			Serializer.writeString(title, buf);
			patchLength(buf, fld_pos);
		}

		// fld counts the fields emitted above, so readFields loops exactly that many times.
		writeFieldGroup(buf, fld, field_size_pos, start);

		return start + 1;
	}

}
