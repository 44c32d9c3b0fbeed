package app.activity;

import app.codec2.Serializer;
import app.lock.request.Signature2;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

/**
 * The owner's signature and the request message it was given for.
 */
public final class PayloadRecord extends Record {

	private static final int REQUEST = 1095692943;

	private BaseMessage request;

	public PayloadRecord() {
	}

	public PayloadRecord(BaseMessage request, Signature2 owner) {
		super(owner);
		this.request = request;
	}

	/** The request message the signature was given for. */
	public final BaseMessage getRequest() {
		return request;
	}

	@Override
	public final short getTypeId() {
		return 71;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte count = buffer.get();
		for (byte i = 0; i < count; i++) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			if (id == REQUEST) {
				request = BaseMessage.deserialize(buffer);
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
		if (request != null) {
			count++;
			int fieldIndex = writeHeaderPlaceholder(buffer, REQUEST);
			request.toBytes(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, count, groupIndex, size);
		return 1 + size;
	}
}
