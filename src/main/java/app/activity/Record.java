package app.activity;

import app.codec2.Serializer;
import app.lock.request.Signature2;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

/**
 * What a transaction hands in beside its changes to show who acts: the signature of its owner,
 * and in subclasses what the owner acts on. Its group comes before any subclass's group.
 */
public abstract class Record extends BaseMessage {

	private static final int OWNER = 106164915;

	public Signature2 owner;

	protected Record() {
	}

	protected Record(Signature2 owner) {
		this.owner = owner;
	}

	public final Signature2 getOwner() {
		return owner;
	}

	@Override
	public int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte count = buffer.get();
		for (byte i = 0; i < count; i++) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			if (id == OWNER) {
				owner = Signature2.read(buffer);
			} else {
				addExtraField(buffer, field, id, size);
			}
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}

	@Override
	public int writeFields(ByteBuffer buffer) {
		int size = super.writeFields(buffer);
		byte count = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		if (owner != null) {
			count++;
			int fieldIndex = writeHeaderPlaceholder(buffer, OWNER);
			owner.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, count, groupIndex, size);
		return 1 + size;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " by " + owner;
	}
}
