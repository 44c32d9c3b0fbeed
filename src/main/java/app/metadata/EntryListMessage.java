/*
 * Carries two lists of EntryInfo, one of entries and one of deletions, and serializes them as
 * tagged fields. A message built by the constructor or by copy holds its own copies of every
 * element, made through EntryInfo.copy. On read, each element is decoded by deserialize and cast
 * to EntryInfo. Each list's count is first checked against the bytes left in the buffer.
 */
package app.metadata;

import app.serial.reader.BaseMessage;

import app.codec2.Serializer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EntryListMessage  extends BaseMessage {
	
	/**
	 * True when assertions are off for this class. The element-count checks in writeFields run
	 * only when it is false.
	 */
	static final boolean assertionsDisabled = !EntryListMessage.class
			.desiredAssertionStatus();
	
	private ArrayList<EntryInfo> items;
	
	private ArrayList<EntryInfo> deletions;


	@Override
	public Object clone() {
		return this.copy();
	}
	
	public EntryListMessage(ArrayList<EntryInfo> items,
			ArrayList<EntryInfo> deletions) {
		super();
		this.items=new ArrayList<EntryInfo>();

		// A null argument yields an empty list rather than null, so writeFields then emits that
		// field with a count of zero.
		if (items!=null)
		for (EntryInfo ei : items) {
			this.items.add(ei.copy());
		}

		this.deletions=new ArrayList<EntryInfo>();
		
		if (deletions!=null)
		for (EntryInfo ei : deletions) {
			this.deletions.add(ei.copy());
		}

	}
	

	/**
	 * copy goes through the constructor, so it copies each element again instead of sharing the
	 * lists or their entries.
	 */
	public final EntryListMessage copy() {
    	return new EntryListMessage(items,deletions);
    }

	// serialization section
		public EntryListMessage() {
		}

		@Override
		public final int readFields(ByteBuffer buf) {
			int start = super.readFields(buf);
			byte numFields = buf.get();
			for (int i = 0; i < numFields; i++) {
				int field_size = Serializer.readFieldLength(buf);
				int id = buf.getInt();
				int start_pos = buf.position();
				switch (id) {

				case 2049338072: {
                    // readElementCount rejects a negative count, or one larger than the remaining
                    // bytes, with BufferUnderflowException. This happens before the list is
                    // allocated with that capacity.
                    int n = readElementCount(buf);
                    this.items = new ArrayList<EntryInfo>(n);
                    for (int j=0; j < n; j++) {
                         // The cast throws ClassCastException if the decoded message is not an
                         // EntryInfo.
                         EntryInfo tmp =  (EntryInfo) deserialize(buf);
                         this.items.add(tmp);
                    }
					break;
				}

				case 2027828144: {
                    int n = readElementCount(buf);
                    this.deletions = new ArrayList<EntryInfo>(n);
                    for (int j=0; j < n; j++) {
                         EntryInfo tmp =  (EntryInfo) deserialize(buf);
                         this.deletions.add(tmp);
                    }
					break;
				}

				default:
					this.addExtraField(buf, field_size, id, start);
				}

				this.readExtraField(buf, start_pos, field_size, id);
			}
			return start + 1;
		}

		private static int readElementCount(ByteBuffer buf) {
			int n = Serializer.readLength(buf);
			if (n < 0 || n > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			return n;
		}

		@Override
		public final int writeFields(ByteBuffer buf) {
			byte fld = 0;
			int start = super.writeFields(buf);

			int field_size_pos = writeLengthPlaceholder(buf);

			if (items != null) {
				fld++;
				int fld_pos = writeHeaderPlaceholder(buf, 2049338072);
				Serializer.writeLength(items.size(), buf);
				// n counts down once per element written. The assertion checks that the loop wrote
				// exactly the count written just above it.
				int n = items.size();
				for (EntryInfo tmp : items) {
					tmp.toBytes(buf);
					n--;
				}
				if(!assertionsDisabled && n!=0){
					throw new AssertionError();
				}
				patchLength(buf, fld_pos);
			}

			if (deletions != null) {
				fld++;
				int fld_pos = writeHeaderPlaceholder(buf, 2027828144);
				Serializer.writeLength(deletions.size(), buf);
				
				int n = deletions.size();
				
				for (EntryInfo tmp : deletions) {
					tmp.toBytes(buf);
					n--;
				}
				if(!assertionsDisabled && n!=0){
					throw new AssertionError();
				}
				patchLength(buf, fld_pos);
			}

			writeFieldGroup(buf, fld, field_size_pos, start);

			return start + 1;
		}

		@Override
		public final short getTypeId() {
			return 1452;
		}
}
