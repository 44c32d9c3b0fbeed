/*
 * Abstract base for messages that carry two ElementKeys, first and second, in a field group placed
 * right after the parent's. Subclasses call super.readFields and super.writeFields before handling
 * their own group, so the pair's group always comes before theirs, and each level adds one to the
 * returned count. Either key is written only when non-null.
 */
package app.lock;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public abstract class PairMessage extends BaseMessage {

	public PairMessage(ElementKey aKey, ElementKey anExtra) {
		// Checked only when assertions are enabled; with them off, any key, including null, is
		// stored.
		assert anExtra.isTypeG();
		first = aKey;
		second = anExtra;
	}

	@Override
	public int readFields(ByteBuffer buffer) {
        int size = super.readFields(buffer);
        byte tally = buffer.get();
        for (byte current = 0; current < tally; ++ current) {
            int field = Serializer.readType(buffer);
            int id = buffer.getInt();
            int index = buffer.position();
            switch (id) {
                case 1028554796:
                    first = ElementKey.read(buffer);
                    break;
                case 106079:
                    second = ElementKey.read(buffer);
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
	public int writeFields(ByteBuffer buffer) {
        int size = super.writeFields(buffer);
        byte tally = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		if (first != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 1028554796);
			first.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		if (second != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 106079);
			second.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

    /**
     * Leaves both keys null until readFields fills them.
     */
    public PairMessage() {}

    /*
     * Instance
     */

	private ElementKey first;
	private ElementKey second;
}
