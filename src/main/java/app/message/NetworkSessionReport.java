/*
 * NetworkSessionReport records a session's start and end times, bytes sent and received, a total
 * byte figure and a retry count under type id 2961. writeFields appends each value as a tagged
 * entry after the superclass fields. readFields walks the entries, assigns by id and hands
 * unrecognised ids to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Six fields, all written on every writeFields with none optional, so the written count is always 6.
 */
public final class NetworkSessionReport extends AbstractMessage {

	public NetworkSessionReport() {
	}

	@Override
	public final short getTypeId() {
		return 2961;
	}

	private long startTime, endTime;
	private long bytesSent, bytesReceived;
	private int retryCount;
	/**
	 * totalBytes is its own stored value; neither method here computes it from bytesSent and
	 * bytesReceived, so it decodes as whatever was written under its id.
	 */
	private long totalBytes;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case 104993457: // retryCount
				retryCount = Serializer.readInt(buff);
				break;
			case 1649733957: // totalBytes
				totalBytes = Serializer.readLong(buff);
				break;
			case 110549828: // endTime
				endTime = Serializer.readLong(buff);
				break;
			case 1330420718: // startTime
				startTime = Serializer.readLong(buff);
				break;
			case -1310336393: // bytesReceived
				bytesReceived = Serializer.readLong(buff);
				break;
			case 3599293: // bytesSent
				bytesSent = Serializer.readLong(buff);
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
		// The write order differs from the declaration and from the reader's switch; only the id
		// on each entry ties it to a field.
		final int len1 = writeHeaderPlaceholder(buff, -1310336393);
		Serializer.writeLong(bytesReceived, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, 1649733957);
		Serializer.writeLong(totalBytes, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 104993457);
		// retryCount is the only int entry; the other five use the long writer and reader.
		Serializer.writeInt(retryCount, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, 110549828);
		Serializer.writeLong(endTime, buff);
		patchLength(buff, len4);
		fieldCount++;
		final int len5 = writeHeaderPlaceholder(buff, 3599293);
		Serializer.writeLong(bytesSent, buff);
		patchLength(buff, len5);
		fieldCount++;
		final int len6 = writeHeaderPlaceholder(buff, 1330420718);
		Serializer.writeLong(startTime, buff);
		patchLength(buff, len6);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
