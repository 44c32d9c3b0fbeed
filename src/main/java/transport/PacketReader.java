/*
 * Reassembles packets from a socket in three stages that share one reusable read buffer: a
 * one-byte lead, the remaining sixteen header bytes, then a payload of the length the header
 * declares. Each readFrom call reads at most once and advances at most one stage. Completed
 * packets go to the PacketHandler with the peer address, decrypted first when the header carries
 * the ack flag.
 */
package transport;

import app.codec2.Serializer;
import app.security.SymmetricKey;
import net.talletra.ByteCountListener;
import sys.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PacketReader {

	private PacketHandler handler;

	private PacketHeader pendingPacket;

	private boolean expectingHeader;

	private ByteBuffer readBuffer;

	private SymmetricKey codec;

	private long lastActivity;

	private static ByteCountListener stats;

	private static long totalBytesRead = 0L;
	
	private static long readThreshold = 100L;



	public PacketReader(PacketHandler parent) {
		this.handler = parent;
		this.readBuffer = ByteBuffer.allocate(100);
		this.codec = null;
		this.lastActivity = Time.millis();
		// Limits the buffer to one byte so the first read fetches only the lead byte.
		resizeBuffer(1);
		expectingHeader = true;
	}

	public static void setStats(ByteCountListener stats) {
		PacketReader.stats = stats;
	}

	public final boolean hasPendingWork() {
		return handler.isBusy();
	}

	public final int readFrom(SocketChannel ch) throws IOException {
		int read = 0;
		// A full buffer means the current stage is complete, so no read is attempted until that
		// stage is processed below.
		if (readBuffer.hasRemaining()) {
			read = ch.read(readBuffer);
			
			if (read == -1)
				throw new IOException("Got EOF from " + ch.socket().toString() + ", buf: " + Serializer.preview(readBuffer,100));
			if (read > 0)
				lastActivity = Time.millis();

			totalBytesRead += read;
			
			if(stats != null)
				stats.onRead(read);
			
			if(totalBytesRead > readThreshold) {
			    readThreshold <<= 1;
			}
		}

		if (!readBuffer.hasRemaining()) {

			readBuffer.flip();

			if (expectingHeader) {
				byte tmp = readBuffer.get();
				// Lead bytes -3 and -20 are discarded, and the buffer is rearmed for another
				// single byte.
				if (tmp == -3 || tmp == -20)
					resizeBuffer(1);
				else {
					// Any other lead byte is the header's first byte, so it is put back and
					// sixteen more bytes are awaited.
					resizeBuffer(17);
					expectingHeader = false;
					readBuffer.put(tmp);
				}
			} else {
				if (pendingPacket == null) {
					PacketHeader header = new PacketHeader(readBuffer);
					// A negative length cannot size the payload buffer, so it is rejected before
					// resizeBuffer is called.
					if (header.getLength() < 0)
						throw new IOException("Invalid payload length " + header.getLength() + " from "
								+ ch.socket().toString());
					pendingPacket = header;
					// A zero length gives a zero limit, so the payload stage completes on the next
					// call without any socket read.
					resizeBuffer(pendingPacket.getLength());
				} else {
					pendingPacket.verifyChecksum(readBuffer);

					ByteBuffer payload = readBuffer;

					if (pendingPacket.needsAck()) {
						// Requires setCodec to have been called. The header's sequence number is
						// passed as the key id, matching the id the sender encrypted with.
						payload = this.codec.decrypt(readBuffer, pendingPacket.getSequence());
					}
					// When no decryption happened, the handler receives readBuffer itself, and
					// resizeBuffer(1) clears it right after. The handler must therefore finish
					// with the payload, or copy it, before returning.
					handler.onPacket(pendingPacket, payload, ch.socket().getRemoteSocketAddress());

					resizeBuffer(1);
					pendingPacket = null;
					expectingHeader = true;
				}
			}

		}
		return read;
	}

	/**
	 * Reuses the current buffer when it is large enough, setting position 0 and limit size;
	 * otherwise it allocates exactly size bytes. Contents are not preserved either way.
	 */
	private void resizeBuffer(int size) {
		if (readBuffer.capacity() < size) {
			readBuffer = ByteBuffer.allocate(size);
		} else {
			readBuffer.clear();
			readBuffer.limit(size);
		}
	}

	public final void setCodec(SymmetricKey codec) {
		// A codec may be set once; replacing it with an unequal one trips the assertion.
		assert this.codec == null || this.codec.equals(codec);
		this.codec = codec;

	}

	/**
	 * Milliseconds since the last read that returned data, measured against the time the caller
	 * passes in.
	 */
	public final long idleMillis(long time) {
		return (time - lastActivity);
	}

	public String toString() {
		return ((hasPendingWork() ? "waiting for data" : "happy") + " and got some " + (Time
				.millis() - lastActivity) + "ms ago");
	}
}
