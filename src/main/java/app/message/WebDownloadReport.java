package app.message;

import app.codec2.Formats;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

@Deprecated
public class WebDownloadReport extends AbstractMessage {

	public WebDownloadReport() {
	}

	/**
	 * A null url prints as "null". The byte counts are widened to double only for
	 * Formats.formatBytes.
	 */
	@Override
	public String toString() {
		return "WebDownloadReport: " + requestId + " for " + url
				+ ", transferred: "
				+ Formats.formatBytes((double) transferredBytes) + " of "
				+ Formats.formatBytes((double) totalBytes) + " in "
				+ durationMs + "ms";
	}

	@Override
	public final short getTypeId() {
		return 2942;
	}

	private long requestId, totalBytes;
	private long transferredBytes, durationMs;
	private String contentType, url;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			// Dispatch is by id, so the order writeFields emits fields in does not matter here. A
			// repeated id keeps the last value read.
			switch (field) {
			case -1205560397: // contentType
				contentType = Serializer.readString(buff);
				break;
			case 1040961294: // url
				url = Serializer.readString(buff);
				break;
			case -855019709: // requestId
				requestId = Serializer.readLong(buff);
				break;
			case -732012665: // totalBytes
				totalBytes = Serializer.readLong(buff);
				break;
			case -2134611775: // transferredBytes
				transferredBytes = Serializer.readLong(buff);
				break;
			case -577281999: // durationMs
				durationMs = Serializer.readLong(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -855019709);
		Serializer.writeLong(requestId, buff);
		patchLength(buff, len1);
		fieldCount++;
		// fieldCount is bumped only when the entry is actually written, keeping it equal to the
		// entries readFields loops over.
		if (contentType != null) {
			fieldCount++;
			final int len3 = writeHeaderPlaceholder(buff, -1205560397);
			Serializer.writeString(contentType, buff);
			patchLength(buff, len3);
		}
		// A null url is omitted, and readFields then leaves url at its current value, null on a
		// fresh instance.
		if (url != null) {
			fieldCount++;
			final int len4 = writeHeaderPlaceholder(buff, 1040961294);
			Serializer.writeString(url, buff);
			patchLength(buff, len4);
		}
		final int len2 = writeHeaderPlaceholder(buff, -732012665);
		Serializer.writeLong(totalBytes, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len5 = writeHeaderPlaceholder(buff, -577281999);
		Serializer.writeLong(durationMs, buff);
		patchLength(buff, len5);
		fieldCount++;
		final int len6 = writeHeaderPlaceholder(buff, -2134611775);
		Serializer.writeLong(transferredBytes, buff);
		patchLength(buff, len6);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
