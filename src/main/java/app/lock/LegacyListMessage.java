/*
 * Deprecated message holding three lists of ElementKeys, a long timestamp and a boolean active
 * flag, all in one field group after the parent's. Each list is a counted sequence under its own
 * fixed id. Lists are written only when non-null, while timestamp and active are always written,
 * so a written group holds two to five fields. The reader dispatches on id, so the write order
 * (primary, then tertiary, then secondary) need not match the order of the read switch.
 */
package app.lock;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@Deprecated
public class LegacyListMessage extends BaseMessage {

	@Override
    public final short getTypeId() {
        return 1402;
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
                case -464338492:
                    // length is declared here and reused by the later cases, because all switch
                    // cases share one scope.
                    int length = Serializer.readCount(buffer);
                    // Each list is allocated at the count read from the buffer and filled in
                    // order; a count of zero gives an empty list, not null.
                    primary = new ArrayList<ElementKey>(length);
                    for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
                        ElementKey item = ElementKey.read(buffer);
                        primary.add(item);
                    }
                    break;
                case -1454360309:
                    length = Serializer.readCount(buffer);
                    secondary = new ArrayList<ElementKey>(length);
                    for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
                        ElementKey item = ElementKey.read(buffer);
                        secondary.add(item);
                    }
                    break;
                case 194750848:
                    length = Serializer.readCount(buffer);
                    tertiary = new ArrayList<ElementKey>(length);
                    for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
                        ElementKey item = ElementKey.read(buffer);
                        tertiary.add(item);
                    }
                    break;
                case -1022731362:
                    // If the buffer has no timestamp field, the field keeps its current value,
                    // which is 0 for a fresh instance.
                    timestamp = Serializer.readLong(buffer);
                    break;
                case -591048721:
                    active = Serializer.readBoolean(buffer);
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
		if (primary != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -464338492);
			// count steps down once per item written; the assertion checks that the loop wrote
			// exactly the number given in the count.
			int count = primary.size();
			Serializer.writeCount(count, buffer);
			for (ElementKey item : primary) {
				item.write(buffer);
				count --;
			}
			assert count == 0;
			patchLength(buffer, fieldIndex);
		}
        if (tertiary != null) {
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, 194750848);
            int count = tertiary.size();
            Serializer.writeCount(count, buffer);
            for (ElementKey item : tertiary) {
                item.write(buffer);
                count --;
            }
            assert count == 0;
            patchLength(buffer, fieldIndex);
        }
        if (secondary != null) {
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, -1454360309);
            int count = secondary.size();
            Serializer.writeCount(count, buffer);
            for (ElementKey item : secondary) {
                item.write(buffer);
                count --;
            }
            assert count == 0;
            patchLength(buffer, fieldIndex);
        }
		{
            // Primitives have no null, so timestamp and active are always written, even when they
            // are 0 and false.
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, -1022731362);
            Serializer.writeLong(timestamp, buffer);
            patchLength(buffer, fieldIndex);
        }
		{
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, -591048721);
            Serializer.writeBoolean(active, buffer);
            patchLength(buffer, fieldIndex);
        }
		// Passes the final tally, between 2 and 5 here, along with the group position recorded
		// before any field was written.
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	/*
	 * Instance
	 */

	private ArrayList<ElementKey> primary;
    private ArrayList<ElementKey> secondary;
    private ArrayList<ElementKey> tertiary;
    private long timestamp;
    private boolean active;
}
