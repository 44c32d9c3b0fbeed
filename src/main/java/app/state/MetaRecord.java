/*
 * Reads and writes message type 1441 as a field group. Each field has a length, an int id and a
 * body. Six known ids fill one root record, one index record, a record array, two child-link
 * arrays and an int array. Fields with an unknown id go to addExtraField, and readExtraField runs
 * after every field. writeFields emits only the non-null members, wraps each between a header
 * placeholder and patchLength, and finally writes the count with writeFieldGroup.
 */
package app.state;

import app.locks.LockEntry;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;
import java.nio.ByteBuffer;
import tree.ChildLink;

@Deprecated
public final class MetaRecord extends BaseMessage {

	private LockEntry	rootRecord;
	private LockEntry	indexRecord;
	private LockEntry[]	records;
	private ChildLink[]	entries;
	private ChildLink[]	auxEntries;
	private int[]		codes;

	@Override
	public final short getTypeId() {
		return 1441;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int base = super.readFields(buffer);
		// The field count is one signed byte, so at most 127 fields fit, and a negative byte makes
		// the loop read nothing.
		int count = buffer.get();

		for (int index = 0; index < count; ++index) {
			int limit = Serializer.readFieldLength(buffer);
			int id = buffer.getInt();
			int start = buffer.position();
			switch (id) {

			case 111188:
				// Each array field has the same shape: a count from Serializer.readCount, then
				// that many elements read in order into a new array that replaces any earlier one.
				int c = Serializer.readCount(buffer);

				codes = new int[c];
				for (int k = 0; k < c; ++k) {
					int w = Serializer.readInt(buffer);
					codes[k] = w;
				}
				break;
			case 1091836000:
				c = Serializer.readCount(buffer);

				entries = new ChildLink[c];
				for (int k = 0; k < c; ++k) {
					ChildLink x = ChildLink.read(buffer);
					entries[k] = x;
				}
				break;
			case -1130997562:
				c = Serializer.readCount(buffer);

				records = new LockEntry[c];
				for (int k = 0; k < c; ++k) {
					LockEntry x = LockEntry.read(buffer);
					records[k] = x;
				}
				break;
			case -896505829:
				rootRecord = LockEntry.read(buffer);
				break;
			case 3079842:
				indexRecord = LockEntry.read(buffer);
				break;
			case 541787416:
				c = Serializer.readCount(buffer);

				auxEntries = new ChildLink[c];
				for (int k = 0; k < c; ++k) {
					ChildLink x = ChildLink.read(buffer);
					auxEntries[k] = x;
				}
				break;
			default:
				addExtraField(buffer, limit, id, base);
				break;
			}

			readExtraField(buffer, start, limit, id);
		}

		// Returns the base value plus one, the same as writeFields.
		return base + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int base = super.writeFields(buffer);
		// seek marks where writeFieldGroup later stores the field count. Each field header is
		// likewise patched with its length once its body is written.
		int seek = writeLengthPlaceholder(buffer);
		int count = 0;
		int start;
		if (indexRecord != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, 3079842);
			indexRecord.write(buffer);
			patchLength(buffer, start);
		}

		if (auxEntries != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, 541787416);
			int size = auxEntries.length;
			Serializer.writeCount(size, buffer);
			for (ChildLink l : auxEntries) {
				l.write(buffer);
			}
			patchLength(buffer, start);
		}

		if (records != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, -1130997562);
			int size = records.length;
			Serializer.writeCount(size, buffer);
			for (LockEntry r : records) {
				r.write(buffer);
			}
			patchLength(buffer, start);
		}

		if (codes != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, 111188);
			int size = codes.length;
			Serializer.writeCount(size, buffer);
			for (int code : codes) {
				Serializer.writeInt(code, buffer);
			}
			patchLength(buffer, start);
		}

		if (entries != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, 1091836000);
			int size = entries.length;
			Serializer.writeCount(size, buffer);
			for (ChildLink c : entries) {
				c.write(buffer);
			}
			patchLength(buffer, start);
		}

		if (rootRecord != null) {
			count += 1;
			start = writeHeaderPlaceholder(buffer, -896505829);
			rootRecord.write(buffer);
			patchLength(buffer, start);
		}

		// count is narrowed to a byte, the width readFields reads it back with.
		writeFieldGroup(buffer, (byte) count, seek, base);
		return base + 1;
	}
}
