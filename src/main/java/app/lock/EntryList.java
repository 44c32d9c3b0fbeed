/*
 * Message holding an ordered list of Actions, encoded as one counted field in a field group after
 * the parent's. The no-argument constructor starts with an empty list ready for addEntry. The byte
 * constructor leaves the list null, and reading a buffer replaces whatever list is held.
 */
package app.lock;

import app.action.Action;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EntryList extends BaseMessage {

	public EntryList() {
		entries = new ArrayList<Action>();
	} 

	// Leaves the entry list unset until it is read from a buffer.
	public EntryList(byte aFlag) {
	}

	public final void addEntry(Action anEntry) {
		entries.add(anEntry);
	}

	public final Action firstEntry() {
		// Returns null for an empty list rather than throwing.
		return entries.isEmpty() ? null : entries.get(0);
	}

	@Override
    public final short getTypeId() {
        return 1400;
    }

	@Override
	public final int readFields(ByteBuffer buffer) {
        int size = super.readFields(buffer);
		byte tally = buffer.get();
		for (byte current = 0; current < tally; ++ current) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			switch (id) {
				case -1161803523:
					int length = Serializer.readCount(buffer);
					// Sized from the count read from the buffer, then filled in order by
					// Action.read.
					entries = new ArrayList<Action>(length);
					for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
						Action item = Action.read(buffer);
						entries.add(item);
					}
					break;
				default:
					addExtraField(buffer, field, id, size);
					break;
			}
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
        int size = super.writeFields(buffer);
		byte tally = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		// A null list is left out entirely, giving a tally of 0; an empty list is still written,
		// as a count of zero.
		if (entries != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -1161803523);
			int count = entries.size();
			Serializer.writeCount(count, buffer);
			for (Action item : entries) {
				item.write(buffer);
				count --;
			}
			assert count == 0;
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	/*
	 * Instance
	 */

	private ArrayList<Action> entries;
}
