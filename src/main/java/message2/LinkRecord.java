/*
 * A deprecated message of type 1423 holding an optional link. readFields sets the link from the
 * field whose hash matches and passes other fields to extra-field handling. writeFields writes the
 * link as one length-patched field only when it is set.
 */
package message2;

import app.access.Link;
import app.codec2.Serializer;
import app.lock.BaseMessage;

import java.nio.ByteBuffer;

/** @deprecated */
@Deprecated
public final class LinkRecord extends BaseMessage {

	/**
	 * Within this class, only readFields sets this field.
	 */
	private Link link;

	@Override
	public final short getTypeId() {
		return 1423;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();
			switch (fieldHash) {
				case 0xb45d1c6e: /* link */
					this.link = Link.read(buffer);
					break;
				default:
					addExtraField(buffer, fieldType, fieldHash, size);
					break;
			}
			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	/**
	 * fieldCount ends as 1 when the link is set and 0 otherwise. It is written as the group's
	 * count byte after the parent's fields.
	 */
	@Override
	public final int writeFields(ByteBuffer buffer) {
		int fieldCount = 0;
		final int n = super.writeFields(buffer);
		int m = writeLengthPlaceholder(buffer);
		if (this.link != null) {
			fieldCount++;

			int headerPlaceHolder = writeHeaderPlaceholder(buffer, 0xb45d1c6e);
			this.link.write(buffer);
			patchLength(buffer, headerPlaceHolder);
		}
		writeFieldGroup(buffer, (byte) fieldCount, m, n);

		return 1 + n;
	}
}
