/*
 * Builds, serializes and parses the fixed 17-byte packet header: sixteen bytes of fields followed
 * by an XOR checksum over them. The sending constructor takes flags, kind, type and partition from
 * a RoutedMessage, and it records the length and Adler-32 sum of the payload bytes remaining in
 * the buffer. The parsing constructor reads the same layout back, checking the header checksum and
 * then the magic byte. PacketReader later calls verifyChecksum on the received payload.
 */
package transport;

import app.common.BufferWriter;
import app.common.PartitionKey;
import app.common.RoutedMessage;

import java.nio.ByteBuffer;
import java.util.zip.Adler32;

/**
 * Wire header of a packet, protected by a header checksum, with an Adler-32 checksum of
 * the payload.
 * 
 */
public class PacketHeader implements BufferWriter, Cloneable {

	/**
	 * Static and shared by every header: when true, bit 1 is set for all messages, not only
	 * broadcasts.
	 */
	public static boolean alwaysAck = false;

	private final byte channel;

	private final PartitionKey partition;

	private final byte messageType;

	private final int length;

	private final int checksum;

	private final byte magic;

	private byte flags;

	private final short sequence;

	public PacketHeader(RoutedMessage ping, short sequence, boolean needsResponse,
			boolean isLegacy, boolean ack, ByteBuffer payload) {

		this.partition = ping.getKey();
		assert partition != null;

		this.magic = -2;

		// Flag bits are 1 for broadcast or alwaysAck, 2 for ack (encrypted payload), 4 for legacy,
		// 8 for the ZERO partition and 16 for an expected reply. Bit 0x20 is only tested when
		// reading.
		byte flags = 0;
		flags |= alwaysAck ? 1 : ping.isBroadcast() ? 1 : 0;
		flags |= isLegacy ? 4 : 0;
		// This is an identity comparison, so only the shared ZERO instance sets bit 8, not a copy
		// made with the copy constructor.
		flags |= partition == PartitionKey.ZERO ? 8 : 0;
		flags |= ack ? 2 : 0;
		flags |= needsResponse ? 16 : 0;
		RoutedMessage.isCompressed();
		this.flags = flags;
		this.sequence = sequence;

		this.channel = ping.getKind();

		this.messageType = ping.getType();
		this.length = payload.remaining();
		// length must be assigned before this call, because computeAdler32 sums exactly length
		// bytes from the slice.
		this.checksum = computeAdler32(payload.slice());

	}

	public PacketHeader(ByteBuffer stream) throws ChecksumException {

		// The slice is taken before any read, so the header checksum covers the same sixteen bytes
		// consumed below.
		ByteBuffer dup = stream.slice();

		this.magic = stream.get();

		this.flags = stream.get();

		this.sequence = stream.getShort();

		this.channel = stream.get();

		PartitionKey key = new PartitionKey(stream);
		// With bit 8 set, the two key bytes are still consumed but replaced by the shared ZERO
		// instance, which keeps identity checks working.
		if ((flags & 0x8) == 0x8)
			this.partition = PartitionKey.ZERO;
		else
			this.partition = key;

		this.messageType = stream.get();
		this.length = stream.getInt();
		this.checksum = stream.getInt();

		byte hdrSum = computeHeaderChecksum(dup);
		// The seventeenth byte is the header checksum. The magic byte is checked only after it
		// matches.
		if (hdrSum != stream.get())
			throw new ChecksumException(stream);

		if (magic != -2)
			throw new ChecksumException(stream);

	}

	/**
	 * XORs sixteen bytes from the buffer's current position into a fixed seed, advancing that
	 * buffer. A single flipped bit in any field changes the result.
	 */
	private static byte computeHeaderChecksum(ByteBuffer buf) {
		int sz = 4 * 4;
		byte sum = -77;
		for (int i = 0; i < sz; i++)
			sum ^= buf.get();

		return sum;
	}

	public void toBytes(ByteBuffer out) {

		// The slice shares content with out, so after the sixteen puts it sees exactly the bytes
		// just written, starting at its own position zero.
		ByteBuffer chkBuffer = out.slice();

		out.put(this.magic);
		out.put(flags);
		out.putShort(sequence);
		out.put(channel);
		partition.write(out);
		out.put(messageType);
		out.putInt(length);
		out.putInt(checksum);

		byte hdrSum = computeHeaderChecksum(chkBuffer);
		out.put(hdrSum);
	}

	/**
	 * @return How many bytes following this packet actually is this payload.
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Verifies the checksum of a buffer that contains at least [length] more bytes.
	 */
	public final void verifyChecksum(ByteBuffer payload) throws ChecksumException {

		// Bit 0x20 disables payload verification, and the sending constructor never sets it.
		boolean skipChecksum = (this.flags & 0x20) == 0x20;
		if (!skipChecksum && computeAdler32(payload) != checksum)
			throw new ChecksumException(payload);
	}

	/**
	 * Sums exactly length bytes starting at the position without moving it: it reads the backing
	 * array directly when there is one, otherwise it copies through a slice. The buffer must hold
	 * at least length bytes.
	 */
	private int computeAdler32(ByteBuffer payload) {
		Adler32 a = new Adler32();
		if (payload.hasArray()) {
			int offset = payload.arrayOffset() + payload.position();
			a.update(payload.array(), offset, length);
		} else {
			byte[] data = new byte[length];
			payload.slice().get(data);
			a.update(data);
		}
		return (int) a.getValue();
	}

	// ----------------
	// Accessors

	public final PartitionKey getPartition() {
		return this.partition;
	}

	public final short getSequence() {
		return this.sequence;
	}

	public final boolean expectsReply() {
		return (this.flags & 0x10) == 0x10;
	}

	public final boolean isPing() {
		return messageType == -7;
	}

	public final boolean isStatus() {
		return messageType == -9;
	}

	public final byte getMessageType() {
		return messageType;
	}

	public final boolean needsAck() {
		return ((flags & 2) == 2);
	}

	public String toString() {
		return flags + "-" + channel + "-" + messageType + " part:" + partition + " len: " + length
				+ ", seqnum: " + sequence;
	}

}
