package app.activity;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.lock.request.Signature2;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The owner's signature and the keys of the elements it acts on, in order.
 */
public final class ListRecord extends Record {

	private static final int ITEMS = 100526016;

	private ArrayList<ElementKey> items;

	public ListRecord() {
	}

	public ListRecord(Signature2 owner, List<ElementKey> items) {
		super(owner);
		this.items = new ArrayList<ElementKey>(items);
	}

	/** A copy the caller may change; empty when no keys were set. */
	public final ArrayList<ElementKey> getItems() {
		return items == null ? new ArrayList<ElementKey>() : new ArrayList<ElementKey>(items);
	}

	@Override
	public final short getTypeId() {
		return 78;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte count = buffer.get();
		for (byte i = 0; i < count; i++) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			if (id == ITEMS) {
				int n = buffer.getInt();
				items = new ArrayList<ElementKey>(n);
				for (int k = 0; k < n; k++) {
					items.add(ElementKey.read(buffer));
				}
			} else {
				addExtraField(buffer, field, id, size);
			}
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int size = super.writeFields(buffer);
		byte count = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		if (items != null) {
			count++;
			int fieldIndex = writeHeaderPlaceholder(buffer, ITEMS);
			buffer.putInt(items.size());
			for (ElementKey key : items) {
				key.write(buffer);
			}
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, count, groupIndex, size);
		return 1 + size;
	}

	@Override
	public final String toString() {
		return super.toString() + " on " + items;
	}
}
