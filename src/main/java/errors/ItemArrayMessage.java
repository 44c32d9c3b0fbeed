/*
 * Message carrying an array of element stamps, sent as an int count followed by each stamp in
 * order, and shown as the array's text. When built locally, it holds one stamp made from a key and
 * a revision.
 */
package errors;

import app.stamp.ElementStamp;

import app.access.ElementKey;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ItemArrayMessage extends MessageBase
{
	private ElementStamp[] items;
	private int[] ids;

	public ItemArrayMessage(ElementKey element, int firstRevision) {
		this.items = new ElementStamp[] { new ElementStamp(element, firstRevision) };
	}

	public ItemArrayMessage(ElementKey element, int written, int received) {
		this(element, written);
		this.ids = new int[] { received };
	}

	public ItemArrayMessage(ByteBuffer buffer) {
		super(buffer);
	}

	public final ElementStamp[] getItems() {
		return items;
	}

	@Override
	public final String getMessage() {
		return Arrays.toString(items);
	}

	@Override
	protected final void readCustomData(ByteBuffer buffer, int version) {
		int count = buffer.getInt();
		// Negative counts, and counts larger than the bytes left, are rejected with
		// BufferUnderflowException before the array is allocated, so a corrupt count cannot force
		// a huge allocation.
		if(count < 0 || count > buffer.remaining())
			throw new BufferUnderflowException();
		ElementStamp[] es = new ElementStamp[count];
		for(int i = 0; i < es.length; i++)
			es[i] = ElementStamp.read(buffer);
		this.items = es;
	}

	@Override
	protected final void writeCustomData(ByteBuffer buffer) {
		buffer.putInt(items.length);
		for(ElementStamp item : items)
			item.write(buffer);
	}

	@Override
	public final short getTypeId() {
		return 1813;
	}
}
