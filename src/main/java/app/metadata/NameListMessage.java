package app.metadata;

import app.serial.reader.BaseMessage;

import app.codec2.Serializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sys.ArrayUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds a list of reader names and a list of writer names.
 * 
 */
public class NameListMessage extends BaseMessage {
	
	
	private static final Logger log = LoggerFactory.getLogger(NameListMessage.class);

	private String[] readers;
	private String[] writers;

	@Override
	public int hashCode() {
		return Arrays.hashCode(readers) ^ Arrays.hashCode(writers);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NameListMessage)) {
			return false;
		}
		NameListMessage n = (NameListMessage)obj;
		return ArrayUtils.equalArrays(n.readers, readers) && ArrayUtils.equalArrays(n.writers, writers);
	}

	// serialization section
	public NameListMessage() {
	}

	@Override
	public final short getTypeId() {
		return 1417;
	}

	/**
	 * Reads the group that writeFields writes: a count byte, then for each field its length, an
	 * int id and the payload. Unknown ids go to addExtraField. Every field, known or not, then
	 * passes through readExtraField with its start position and size.
	 */
	@Override
	public final int readFields(ByteBuffer buf) {
		int start = super.readFields(buf);
		byte numFields = buf.get();
		for (int i = 0; i < numFields; i++) {
			int field_size = Serializer.readFieldLength(buf);
			int id = buf.getInt();
			int start_pos = buf.position();
			switch (id) {
			case 745536613: {
                int n = readElementCount(buf);
                readers = new String[n];
                for (int j=0; j < readers.length; j++) {
                     String tmp = Serializer.readString(buf);
                     readers[j] = tmp;
                }
				break;
			}

			case -746923303: {
                int n = readElementCount(buf);
                writers = new String[n];
                for (int j=0; j < writers.length; j++) {
                     String tmp = Serializer.readString(buf);
                     writers[j] = tmp;
                }
				break;
			}
				

			default:
				this.addExtraField(buf, field_size, id, start);
			}

			this.readExtraField(buf, start_pos, field_size, id);
		}
		return start + 1;
	}

	/**
	 * Rejects a negative count, or one larger than the bytes still remaining, before the array is
	 * allocated.
	 */
	private static int readElementCount(ByteBuffer buf) {
		int n = Serializer.readLength(buf);
		if (n < 0 || n > buf.remaining()) {
			throw new BufferUnderflowException();
		}
		return n;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		byte fld = 0;
		int start = super.writeFields(buf);

		int field_size_pos = writeLengthPlaceholder(buf);

		// A null list writes no field, so it reads back as null. An empty array writes a zero
		// count and reads back as empty.
		if (readers != null) {
			fld++;
			int fld_pos = writeHeaderPlaceholder(buf, 745536613);
			Serializer.writeLength(readers.length, buf);
			for (String tmp : readers) {
				Serializer.writeString(tmp, buf);
			}
			patchLength(buf, fld_pos);
		}

		if (writers != null) {
			fld++;
			int fld_pos = writeHeaderPlaceholder(buf, -746923303);
			Serializer.writeLength(writers.length, buf);
			for (String tmp : writers) {
				Serializer.writeString(tmp, buf);
			}
			patchLength(buf, fld_pos);
		}

		// fld must equal the number of fields written above, because readFields loops over
		// exactly that count.
		writeFieldGroup(buf, fld, field_size_pos, start);

		return start + 1;
	}

}
