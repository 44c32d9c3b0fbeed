/*
 * Name error carrying the length of a too-short name, sent as version byte 1 then a four-byte int,
 * and shown in both translated messages.
 */
package protocol;

import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;

public final class NameTooShortException extends InvalidFileNameException{
	private int nameLength;

	/**
	 * The no-arg form keeps length 0, leaving readCustomData to set it.
	 */
	public NameTooShortException(int nameLength) {
		this.nameLength = nameLength;
	}

	public NameTooShortException() {
	}


	public final short getTypeId() {
		return 2409;
	}

	protected final void readCustomData(ByteBuffer buf, int version) {
		byte v = buf.get();
		// Any version byte other than 1 is passed to the parent read with version lowered by one.
		if (v == 1) {
			this.nameLength = buf.getInt();
		} else
			super.readCustomData(buf, version - 1);
	}

	protected final void writeCustomData(ByteBuffer buf) {
		buf.put((byte) 1);
		buf.putInt(this.nameLength);
	}

	public final String getMessage() {
		return CommonMessages.translate("NameTooShortException.Message", Locales.DEFAULT_LOCALE,
				new Object[] { Integer.valueOf(this.nameLength) });
	}

	public final String getLocalizedMessage() {
		return CommonMessages.translate("NameTooShortException.Message", Integer.valueOf(this.nameLength));
	}

}
