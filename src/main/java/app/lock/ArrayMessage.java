/*
 * Message that pairs one head ElementKey with an array of ElementKeys, and encodes both. Reading
 * and writing each handle one field group that follows the parent's. Each field is tagged with a
 * fixed integer id, so the reader dispatches on the id and accepts the fields in any order.
 * createFrom builds a message only when the role is a group admin. It collects the page's values
 * with a key that the role's store header derives from the group key.
 */
package app.lock;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.Role;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.Collection;

public class ArrayMessage extends BaseMessage {

	public ArrayMessage() {}
	
	public ArrayMessage(ElementKey aKey, Collection<ElementKey> someKeys) {
		head = aKey;
		// Copies the collection into an array of the same size; someKeys must not be null.
		items = someKeys.toArray(new ElementKey[someKeys.size()]);
	}

	@Override
    public final short getTypeId() {
        return 1418;
    }

	@Override
	public final int readFields(ByteBuffer buffer) {
        int size = super.readFields(buffer);
        // The field count is a single signed byte, so a group holds at most 127 fields, and a
        // negative count reads no fields.
        byte tally = buffer.get();
        for (byte current = 0; current < tally; ++ current) {
            int field = Serializer.readType(buffer);
            int id = buffer.getInt();
            int index = buffer.position();
            switch (id) {
                case 98629247:
                    head = ElementKey.read(buffer);
                    break;
                case -1422235900:
                    int length = Serializer.readCount(buffer);
                    items = new ElementKey[length];
                    for (int itemIndex = 0; itemIndex < length; ++ itemIndex) {
                        ElementKey item = ElementKey.read(buffer);
                        items[itemIndex] = item;
                    }
                    break;
                default:
                    addExtraField(buffer, field, id, size);
                    break;
            }
            // Runs after every field, known or not, and is given the position where that field's
            // content began.
            readExtraField(buffer, index, field, id);
        }
        return 1 + size;
    }

	@Override
	public final int writeFields(ByteBuffer buffer) {
        int size = super.writeFields(buffer);
        byte tally = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		// A field is written only when it is non-null, so tally counts what was actually written:
		// 0, 1 or 2 here.
		if (items != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -1422235900);
			Serializer.writeCount(items.length, buffer);
			for (ElementKey item : items) {
				item.write(buffer);
			}
			patchLength(buffer, fieldIndex);
		}
		if (head != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 98629247);
			head.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	public static ArrayMessage createFrom(Role role, SymmetricKey groupKey, EntryPage serialEntries) throws CryptoException {
		ArrayMessage message = null;
		if (role.isGroupAdmin()) {
			BTreeHeader groupHeader = role.getStore();
			// These checks run only with assertions enabled; they require the store to span one
			// page and that page to be the one serialEntries belongs to.
			assert groupHeader.getFirstPage().equals(groupHeader.getLastPage());
			assert groupHeader.getFirstPage().equals(serialEntries.getElementKey());
			SymmetricKey currentKey = groupHeader.applyTransform(groupKey);
			Collection<ElementKey> collectedValues = serialEntries.collectValues(currentKey, Integer.MAX_VALUE);
			message = new ArrayMessage(role.getElementKey(), collectedValues);
		}
		return message;
	}
	
	/*
	 * Instance
	 */

	private ElementKey head;
	private ElementKey[] items;
}
