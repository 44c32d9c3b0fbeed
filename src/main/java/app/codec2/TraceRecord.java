package app.codec2;

import codec4.Encodable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines that trace one operation, kept in order; message type 2801.
 */
public final class TraceRecord implements Encodable {
	private static final short TYPE = 2801;

	private final List<String> lines = new ArrayList<String>();

	public TraceRecord() {
	}

	public TraceRecord(byte version) {
	}

	public synchronized void record(String line) {
		lines.add(line);
	}

	@Override
	public short getTypeId() {
		return TYPE;
	}

	@Override
	public synchronized void readFrom(ByteBuffer input) {
		short type = input.getShort();
		if (type != TYPE) {
			throw new IllegalArgumentException("Not a trace record: " + type);
		}
		lines.clear();
		for (int count = Serializer.readCount(input); count > 0; count--) {
			lines.add(Serializer.readString(input));
		}
	}

	@Override
	public synchronized void toBytes(ByteBuffer output) {
		output.putShort(TYPE);
		Serializer.writeCount(lines.size(), output);
		for (String line : lines) {
			Serializer.writeString(line, output);
		}
	}

	@Override
	public synchronized String toString() {
		return String.join("\n", lines);
	}
}
