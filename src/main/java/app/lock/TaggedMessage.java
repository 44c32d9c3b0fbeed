/*
 * PairMessage subtype that adds a PlainName tag, an ElementKey and a PublicKey in its own field
 * group after the pair's. Each is written only when non-null, so the group holds zero to three
 * fields, and absent ones stay null after reading.
 */
package app.lock;

import app.access.ElementKey;
import app.access.PlainName;
import app.codec2.Serializer;
import app.crypto.PublicKey;

import java.nio.ByteBuffer;

public class TaggedMessage extends PairMessage {

	@Override
    public final short getTypeId() {
        return 1420;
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
                    tag = PlainName.read(buffer);
                    break;
                case -847692638:
                    key = ElementKey.read(buffer);
                    break;
                case -572042073:
    					// The public key uses its own decode and writeTo pair, rather than the
    					// read and write used by the element keys.
    					extra = PublicKey.decode(buffer);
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
		// Fields are written as extra, key, tag; the reader matches by id, so this order need not
		// follow the switch.
		if (extra != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -572042073);
			extra.writeTo(buffer);
			patchLength(buffer, fieldIndex);
		}
		if (key != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -847692638);
			key.write(buffer);
			patchLength(buffer, fieldIndex);
		}
        if (tag != null) {
            tally ++;
            int fieldIndex = writeHeaderPlaceholder(buffer, 3373707);
            tag.toBytes(buffer);
            patchLength(buffer, fieldIndex);
        }
        // Passes a tally of 0 to 3, with the group position taken before the first field was
        // written.
        writeFieldGroup(buffer, tally, groupIndex, size);
        return 1 + size;
    }

	/*
     * Instance
     */

	private ElementKey key;
	private PlainName tag;
	private PublicKey extra;
}
