/*
 * Remote error for lack of storage, with an English message that can include both sizes formatted
 * by Formats.formatBytes.
 */
package protocol;

import app.codec2.Formats;
import app.resources.CommonMessages;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class QuotaExceededException extends RemoteException {
	public QuotaExceededException(long requestedSize, long freeSize) {
		super("Not enough free storage space. You have tried to insert an item of size "
				+ Formats.formatBytes(requestedSize) + " but there is only " + Formats.formatBytes(freeSize)
				+ " of free space left.");
	}

	public QuotaExceededException() {
		super("There is no more storage space available.");
	}

	public QuotaExceededException(ByteBuffer buf) {
		super(buf);
	}

	public final short getTypeId() {
		return 5806;
	}

	/**
	 * Returns a fixed translated title and ignores the size text passed to the constructor.
	 */
	public final String getLocalizedMessage() {
		return CommonMessages.translate("Error.QuotaExceededException.Title");
	}

}
