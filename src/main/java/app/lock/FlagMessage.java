/*
 * PairMessage subtype that adds an option name, a VoucherCode mode and an enabled flag in its own
 * field group after the pair's. Object fields are written only when non-null, but the boolean is
 * always written, so the group holds one to three fields.
 */
package app.lock;

import app.access.DefaultName;
import app.billing.purchase.VoucherCode;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

public class FlagMessage extends PairMessage {

	@Override
    public final short getTypeId() {
        return 1419;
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
                case 3373707:
                    option = DefaultName.read(buffer);
                    break;
                case 3059181:
            		mode = VoucherCode.fromBuffer(buffer);
                	break;
                case 326333892:
                	enabled = Serializer.readBoolean(buffer);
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
		// Write order differs from read order; the reader's switch dispatches on each field's id
		// rather than its position.
		if (mode != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 3059181);
			mode.toBytes(buffer);
			patchLength(buffer, fieldIndex);
		}
		{
			// A primitive has no null, so enabled is always written; with option and mode both
			// null the tally is 1.
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 326333892);
			Serializer.writeBoolean(enabled, buffer);
			patchLength(buffer, fieldIndex);
		}
        if (option != null) {
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, 3373707);
            option.toBytes(buffer);
            patchLength(buffer, fieldIndex);
        }
        writeFieldGroup(buffer, tally, groupIndex, size);
        return 1 + size;
    }

	/*
     * Instance
     */
	
	public final DefaultName getOption() {
		// Null unless a buffer containing the option field has been read.
		return option;
	}
	
	private DefaultName option;
	private VoucherCode mode;
	private boolean enabled;
}
