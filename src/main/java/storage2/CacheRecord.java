/*
 * One typed record of a FileCache file, built in memory or read from a stream. On disk a record is
 * a 9-byte header (a version byte, a 4-byte type and a 4-byte payload length) followed by the
 * payload. write always emits version 1, whose payload repeats the length, adds a flag byte and
 * then the data; a version 2 payload is the data alone.
 */
package storage2;

import app.codec2.Serializer;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheRecord {

	private int    type;
	private byte[] data;

	public CacheRecord(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public CacheRecord(FileInputStream stream) throws IOException {
		int total;
		int read;
		// header: version byte, record type, payload length
		byte[] header = new byte[Integer.BYTES * 2 + 1];
		for (total = 0; total < header.length; total += read) {
			read = stream.read(header, total, header.length - total);
			if (read == -1)
				break;
		}

		// Zero bytes means the stream ended cleanly between records; a partial header counts as
		// corruption.
		if (total == 0) {
			assert stream.read() == -1;
			throw new EOFException();
		}
		if (total < header.length)
			throw new CorruptFileException();

		if (header[0] != 1 && header[0] != 2)
			throw new CorruptFileException(Serializer.bytesToString(header));

		try {
			type = Serializer.bytesToInt(header, 1, 4);
			int dataLength = Serializer.bytesToInt(header, 5, 4);

			byte[] data = new byte[dataLength];
			// A short payload is reported as end of data rather than as corruption.
			if (stream.read(data) < data.length) {
				assert stream.read() == -1;
				throw new EOFException();
			}

			if (header[0] == 1) {
				// version 1 payload: repeated length, flag byte, then the data
				if (data[4] == 2 || data[4] == 0) {
					// Drops the 4-byte repeated length and the flag byte: a 15-byte payload
					// written for 10 data bytes yields those 10 bytes.
					byte[] trimmed = new byte[data.length - 5];
					System.arraycopy(data, 5, trimmed, 0, trimmed.length);
					this.data = trimmed;
				}
				else {
					// Any other flag value gives empty data, which getData reports as null.
					this.data = new byte[0];
				}
			}
			else {
				this.data = data;
			}
		}
		catch (IOException e) {
			throw new CorruptFileException(e);
		}
		catch (IllegalArgumentException e) {
			throw new CorruptFileException(e);
		}
	}

	public final int getType() {
		return type;
	}

	public final byte[] getData() {
		// Empty data reads as null, so an empty record looks the same to callers as a missing one.
		return data.length == 0 ? null : data;
	}

	public final void write(FileOutputStream stream, boolean compress) throws IOException {
		stream.write(1);
		stream.write(Serializer.intToBytes(type));
		// The payload length counts the repeated length and the flag byte, so 10 data bytes give
		// 15.
		stream.write(Serializer.intToBytes(data.length + Integer.BYTES + 1));
		stream.write(Serializer.intToBytes(data.length + Integer.BYTES + 1));
		// Flag 2 marks non-empty data written without the compress flag, and 0 is used otherwise;
		// the reader keeps the data in both cases.
		stream.write(!compress && data.length != 0 ? 2 : 0);
		stream.write(data);
	}
}
