/*
 * Name error carrying a name length behind a version byte; only the implicit constructor exists,
 * so the length stays 0 unless read from a buffer.
 */
package protocol;

import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;

public final class NameTooBigException extends InvalidFileNameException{
	private int nameLength;

	public final short getTypeId() {
		return 2412;
	}

	protected final void readCustomData(ByteBuffer buf, int version) {
		// Version 1 reads one int; any other value goes to the parent with version minus one.
		byte v = buf.get();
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
		return CommonMessages.translate("NameTooBigException.Message", Locales.DEFAULT_LOCALE,
				new Object[] { this.nameLength });
	}

	public final String getLocalizedMessage() {
		return CommonMessages.translate("NameTooBigException.Message", Integer.valueOf(this.nameLength));
	}

	
}
