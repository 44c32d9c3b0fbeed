/*
 * DeviceInfo2 holds screen size, RAM, CPU core count and a model string under type id 2974.
 * writeFields emits the four ints unconditionally and the model only when it is non-null.
 * readFields assigns whichever ids it meets and passes unknown ones to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class DeviceInfo2 extends AbstractMessage {

	public DeviceInfo2() {
	}

	@Override
	public final short getTypeId() {
		return 2974;
	}

	private int screenWidth, screenHeight;
	private int ramMb, cpuCores;
	private String model;

	@Override
	public final int readFields(ByteBuffer buff) {
		// Superclass fields come first on the wire, so this must run before the local count byte
		// is read; writeFields keeps the same order.
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			// An absent model stays null on a fresh instance, and writeFields then omits it again.
			switch (field) {
			case 1379103678: // model
				model = Serializer.readString(buff);
				break;
			case -567445985: // cpuCores
				cpuCores = Serializer.readInt(buff);
				break;
			case 1550463016: // ramMb
				ramMb = Serializer.readInt(buff);
				break;
			case 3169245: // screenHeight
				screenHeight = Serializer.readInt(buff);
				break;
			case 3452740: // screenWidth
				screenWidth = Serializer.readInt(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		// The returned mark is kept and handed to writeFieldGroup once all entries are written and
		// the final count is known.
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -567445985);
		Serializer.writeInt(cpuCores, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, 1550463016);
		Serializer.writeInt(ramMb, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 3169245);
		Serializer.writeInt(screenHeight, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, 3452740);
		Serializer.writeInt(screenWidth, buff);
		patchLength(buff, len4);
		fieldCount++;
		// When this branch runs the count reaches 5; with a null model it stays at 4.
		if (model != null) {
			fieldCount++;
			final int len5 = writeHeaderPlaceholder(buff, 1379103678);
			Serializer.writeString(model, buff);
			patchLength(buff, len5);
		}
		writeFieldGroup(buff, fieldCount, mark, index);
		// Returns the superclass result plus one, matching what readFields returns.
		return index + 1;
	}

}
