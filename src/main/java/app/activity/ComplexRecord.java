package app.activity;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.lock.request.Signature2;

import java.nio.ByteBuffer;

/**
 * A record that names the element the request acts on, for requests that go without (or beside)
 * the owner's signature. Its group comes after Record's.
 */
public abstract class ComplexRecord extends Record {

	private static final int TARGET = -880905839;

	private KeyPair target;

	protected ComplexRecord() {
	}

	protected ComplexRecord(Signature2 owner, KeyPair target) {
		super(owner);
		this.target = target;
	}

	public final KeyPair getTarget() {
		return target;
	}

	@Override
	public int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte count = buffer.get();
		for (byte i = 0; i < count; i++) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			if (id == TARGET) {
				target = KeyPair.read(buffer);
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
		if (target != null) {
			count++;
			int fieldIndex = writeHeaderPlaceholder(buffer, TARGET);
			target.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, count, groupIndex, size);
		return 1 + size;
	}
}
