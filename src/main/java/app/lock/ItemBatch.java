/*
 * Message carrying a list of NodeLinks as one counted field in a field group after the parent's.
 * It can be built from one link, from a caller's list, or empty for reading. hasItems lets callers
 * test for content, and getSingleItem takes the sole link.
 */
package app.lock;

import app.change.NodeLink;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ItemBatch extends BaseMessage {

	public ItemBatch() {}
	
	public ItemBatch(NodeLink aLink) {
		items = new ArrayList<NodeLink>(1);
		items.add(aLink);
	}
	
	public ItemBatch(ArrayList<NodeLink> someKeys) {
		// Keeps the caller's list itself, not a copy, so later changes to that list show up when
		// the batch is written.
		items = someKeys;
	}
	
	public final NodeLink getSingleItem() {
		// The size check runs only with assertions enabled; otherwise the first item is returned
		// whatever the size.
		assert items.size() == 1;
		return items.get(0);
	}

	public final boolean hasItems() {
		return items != null && items.isEmpty() == false;
	}
	
	@Override
    public final short getTypeId() {
        return 1403;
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
				case -838846263:
					int length = Serializer.readCount(buffer);
					items = new ArrayList<NodeLink>(length);
					for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
						// Each item is decoded as a general message and then cast, so a
						// non-NodeLink entry throws ClassCastException here.
						NodeLink item = (NodeLink) deserialize(buffer);
						items.add(item);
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
		if (items != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -838846263);
			int count = items.size();
			Serializer.writeCount(count, buffer);
			for (NodeLink item : items) {
				item.toBytes(buffer);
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

	private ArrayList<NodeLink> items;
}
