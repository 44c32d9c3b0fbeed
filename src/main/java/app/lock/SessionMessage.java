/*
 * Message carrying a machine id origin, an address key, a name string and a StatusUpdate payload
 * in one field group after the parent's. Each field is written only when non-null, so zero to four
 * fields may appear, and fields missing from the buffer stay null after reading. No constructor
 * sets the fields, so values arrive only through readFields.
 */
package app.lock;

import app.access.ElementKey;
import app.access.MachineId;
import app.codec2.Serializer;
import app.metadata.StatusUpdate;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class SessionMessage extends BaseMessage {

	@Override
	public final String toString() {
		// Joins origin, address and data with spaces and leaves out name; a null field prints as
		// the text null.
		return origin + " " + address + " " + data;
	}

	@Override
    public final short getTypeId() {
        return 1425;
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
				case 825312327:
					origin = MachineId.read(buffer);
					break;
				case -218318990:
					name = Serializer.readString(buffer);
					break;
				case 1355333949:
					address = ElementKey.read(buffer);
					break;
				case -892481550:
					// The payload is decoded as a general message and then cast, so a different
					// type throws ClassCastException.
					data = (StatusUpdate) deserialize(buffer);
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
		// The write order differs from the read switch, which dispatches by id.
		if (address != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 1355333949);
			address.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		if (origin != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 825312327);
			origin.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		if (name != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -218318990);
			Serializer.writeString(name, buffer);
			patchLength(buffer, fieldIndex);
		}
		if (data != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -892481550);
			data.toBytes(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	/*
	 * Instance
	 */

	private MachineId origin;
	private ElementKey address;
	private String name;
	private StatusUpdate data;
}
