/*
 * Identity-name error that carries the name and a reserved flag on the wire; its messages show the
 * name, not the inherited raw text.
 */
package protocol;

import app.codec2.Serializer;
import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;

public final class InvalidIdentityNameException extends InvalidFileNameException {
	private String identityName;
	private boolean reserved;

	/**
	 * Leaves identityName null until it is read from a buffer.
	 */
	public InvalidIdentityNameException() {
	}

	public InvalidIdentityNameException(String identityName) {
		this.identityName = identityName;
		this.reserved = false;
	}

	@Override
	public final short getTypeId() {
		return 2410;
	}

	@Override
	protected final void readCustomData(ByteBuffer buf, int version) {
		// Version byte 1 means the name then the flag follow; otherwise the parent reads on,
		// already one byte in, with version lowered by one.
		byte v = buf.get();
		if (v == 1) {
			this.identityName = Serializer.readString(buf);
			this.reserved = Serializer.readBoolean(buf);
		} else
			super.readCustomData(buf, version - 1);
	}

	@Override
	protected final void writeCustomData(ByteBuffer buf) {
		// Same order readCustomData expects: version 1, name, flag.
		buf.put((byte) 1);
		Serializer.writeString(this.identityName, buf);
		Serializer.writeBoolean(this.reserved, buf);
	}

	public final String getMessage() {
		return CommonMessages.translate("InvalidIdentityNameException.Message", Locales.DEFAULT_LOCALE,
				new Object[] { this.identityName });
	}

	public final String getLocalizedMessage() {
		return CommonMessages.translate("InvalidIdentityNameException.Message", this.identityName);
	}

}
