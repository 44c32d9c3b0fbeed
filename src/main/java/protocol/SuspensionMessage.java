/*
 * Remote message describing a user suspension, built only from a buffer; the custom data carries
 * the start time and reason, and getMessage formats those with user and user name.
 */
package protocol;

import app.access.ElementKey;
import app.codec2.Formats;
import app.codec2.Serializer;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class SuspensionMessage extends RemoteException {
	private long suspendedSince;
	private String suspensionReason;
	private ElementKey user;
	private String userName;

	public SuspensionMessage(ByteBuffer buf) {
		super(buf);
	}

	public final long getSuspendedSince() {
		return this.suspendedSince;
	}

	public final String getSuspensionReason() {
		return this.suspensionReason;
	}

	public final short getTypeId() {
		return 2430;
	}

	/**
	 * Version 1 reads a long time value then the reason string, matching writeCustomData; other
	 * versions go to the parent with version minus one.
	 */
	protected final void readCustomData(ByteBuffer buf, int version) {
		byte v = buf.get();
		if (v == 1) {
			this.suspendedSince = buf.getLong();
			this.suspensionReason = Serializer.readString(buf);
		} else
			super.readCustomData(buf, version - 1);
	}

	protected final void writeCustomData(ByteBuffer buf) {
		buf.put((byte) 1);
		buf.putLong(this.suspendedSince);
		Serializer.writeString(this.suspensionReason, buf);
	}

	public final String getMessage() {
		// The time goes through Formats.formatDateTimeDefault; the other fields are concatenated,
		// so a null prints as "null".
		return "User: " + this.user + " UserName: " + this.userName + " Suspension reason: " + this.suspensionReason
				+ " Suspended since: " + Formats.formatDateTimeDefault(this.suspendedSince);
	}


}
