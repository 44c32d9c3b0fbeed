package upload.protocol;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import hashing.Hash160;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One page of uploads that the server asks for. When the server holds more, the page names the
 * cursor and the index to continue at; a page without a cursor is the last one. Fields are tagged
 * as in the other messages: a length, an int token and the value; unknown tokens are kept.
 */
public final class UploadListMessage extends BaseMessage {

	public UploadListMessage() {}

	private ArrayList<UploadItem> uploads;
	public final ArrayList<UploadItem> getUploads() { return uploads; }

	/** The uploads still to be done; an empty list when the page holds none. */
	public final ArrayList<UploadItem> getPendingUploads() {
		return uploads == null ? new ArrayList<UploadItem>() : uploads;
	}

	private Hash160 cursor;
	public final boolean hasCursor() { return cursor != null; }
	public final Hash160 getCursor() { return cursor; }

	private int continueAt;
	public final int getContinueAt() { return continueAt; }

	@Override
	public final String toString() {
		return "uploads: " + (uploads == null ? 0 : uploads.size()) + ", cursor: " + cursor + ", cont at: " + continueAt;
	}

	@Override
	public final short getTypeId() { return 1216; }

	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			int mark = buf.position();

			switch (token) {
			case -226643310:
				int x = Serializer.readCount(buf);
				uploads = new ArrayList<>(Math.min(x, buf.remaining()));
				for (int i = 0; i < x; i++) {
					uploads.add((UploadItem) BaseMessage.deserialize(buf));
				}
				break;
			case -1349119146:
				cursor = Hash160.read(buf);
				break;
			case 379103034:
				continueAt = Serializer.readInt(buf);
				break;
			default:
				addExtraField(buf, len, token, startpos);
				break;
			}
			readExtraField(buf, mark, len, token);
		}
		return startpos + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		final int startpos = super.writeFields(buf);
		// The continuation index is always written, so the count starts at one.
		byte numfields = 1;
		final int seekPos = writeLengthPlaceholder(buf);
		int p = writeHeaderPlaceholder(buf, 379103034);
		Serializer.writeInt(continueAt, buf);
		patchLength(buf, p);

		if (cursor != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1349119146);
			cursor.writeTo(buf);
			patchLength(buf, p);
		}

		if (uploads != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -226643310);
			Serializer.writeCount(uploads.size(), buf);
			for (UploadItem item : uploads) {
				item.toBytes(buf);
			}
			patchLength(buf, p);
		}

		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos + 1;
	}
}
