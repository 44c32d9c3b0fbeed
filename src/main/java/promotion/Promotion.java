package promotion;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

/**
 * The promotion a purchase was made under. The client reads none of its fields: all of them are
 * kept as they came and written back unchanged.
 */
public final class Promotion extends BaseMessage {

	public Promotion() {}

	/**
	 * No message factory builds this type; 318 is free among the billing messages (313 to 337).
	 */
	@Override
	public final short getTypeId() { return 318; }

	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			int mark = buf.position();
			addExtraField(buf, len, token, startpos);
			readExtraField(buf, mark, len, token);
		}
		return startpos+1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		final int startpos = super.writeFields(buf);
		final int seekPos = writeLengthPlaceholder(buf);
		writeFieldGroup(buf, (byte) 0, seekPos, startpos);
		return startpos+1;
	}
}
