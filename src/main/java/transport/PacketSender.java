/*
 * Queues outgoing RequestJobs and encodes each into one shared write buffer as a 17-byte
 * PacketHeader followed by the message body, then drains that buffer to a SocketChannel. Between
 * calls the buffer is kept in read mode. Ack messages are serialized by a PayloadWriter and
 * encrypted with the job's sequence number as key id, optionally preceded by a HelloMessage that
 * the owner supplies. Only outbox access is synchronized, on the owner's monitor. After twenty
 * seconds without a write, a single -3 byte is sent.
 */
package transport;

import app.common.BufferWriter;
import app.common.HelloMessage;
import app.common.PayloadWriter;
import app.common.RoutedMessage;
import app.security.SymmetricKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ConnectionDispatcher;
import net.talletra.RequestJob;
import sys.Time;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class PacketSender {

	private static final Logger LOG = LoggerFactory.getLogger(PacketSender.class);

	private final ConnectionDispatcher owner;

	private final LinkedList<RequestJob> outbox = new LinkedList<RequestJob>();

	private ByteBuffer writeBuffer;

	private PayloadWriter payloadWriter;

	private long lastWrite;

	public PacketSender(ConnectionDispatcher parent) {
		this.owner = parent;
		this.lastWrite = Time.millis();
		this.writeBuffer = ByteBuffer.allocate(1400);
		// Flipped so the buffer starts empty in read mode, with position and limit both zero.
		writeBuffer.flip();
	}

	public final boolean hasPending() {
		return !this.outbox.isEmpty() || this.writeBuffer.hasRemaining();
	}

	public final boolean hasWork() {
		return hasPending() || isIdle();
	}

	public final boolean isIdle() {
		// Idle means there are no unsent bytes and no non-empty write for over 20000 ms.
		return !writeBuffer.hasRemaining() && (Time.millis() - lastWrite) > 20000;
	}

	public final void appendKeepAlive() {
		// Turns the empty buffer into a one-byte buffer holding -3, ready to be written.
		assert writeBuffer.remaining() == 0;
		writeBuffer.compact();
		writeBuffer.put((byte) -3);
		writeBuffer.flip();
	}

	private RequestJob pollOutbound() {
		RequestJob nextRequest;
		synchronized (owner) {
			nextRequest = outbox.poll();
		}
		return nextRequest;
	}

	private void encodeMessage(RequestJob r) {
		
		RoutedMessage p = r.ping;
		
		boolean ack = p.isAck();
		if (ack) {
			if(payloadWriter == null) {
				payloadWriter = new PayloadWriter(SymmetricKey.createDefault());
			}
			// Any HelloMessage from the owner is encoded first as its own non-ack job, so it
			// precedes the encrypted message in the buffer.
			HelloMessage msg = this.owner.begin(this.payloadWriter.codec);
			if (msg != null) {
				encodeMessage(new RequestJob(msg, null));
			}
		}
		// compact moves unsent bytes to the front and switches to write mode, so the new packet is
		// appended right after them at headerOffset.
		writeBuffer.compact();
		r.queuedMillis = (int) (Time.millis() - r.createdMillis);
		int headerOffset = writeBuffer.position();
		short sequence = r.sequence;
		BufferWriter toWrite = p;
		if(ack) {
			assert payloadWriter != null;
			// The sequence number doubles as the key id, which PacketReader passes back when
			// decrypting.
			this.payloadWriter.writeWith(p, sequence);
			toWrite = this.payloadWriter;
		}
		
		writeMessage(toWrite);
		// writeMessage left the position at the body start and the limit at its end, so the
		// header's length and checksum cover only this body.
		PacketHeader hdr = new PacketHeader(p, sequence, r.getHandler() != null, RoutedMessage.isLegacy(), ack,
				this.writeBuffer);
		// Fills in the 17 bytes that writeMessage reserved in front of the body.
		writeBuffer.position(headerOffset);
		
		hdr.toBytes(this.writeBuffer);
		
		// Back in read mode from zero: all unsent data, old and new, lies between 0 and the limit
		// set by writeMessage.
		writeBuffer.position(0);
		
		if(hdr.getLength() > 1000000000) {
		    LOG.warn("Large ping encountered, size: " + hdr.getLength() + ", ping: " + hdr.getMessageType());
		}

	}

	public final void enqueue(RequestJob request) {
		synchronized (owner) {
			outbox.add(request);
		}
	}

	/**
	 * Reserves 17 header bytes at the current position and writes the body after them, growing the
	 * buffer and retrying from the same position on overflow. On return, the limit marks the
	 * body's end and the position its start.
	 */
	private void writeMessage(BufferWriter response) {
		int position = writeBuffer.position();
		while (true) {
			try {
				if(writeBuffer.remaining() < 17) {
					writeBuffer = grow(writeBuffer);
				}
				writeBuffer.position(position + 17);
				response.toBytes(writeBuffer);
				writeBuffer.limit(writeBuffer.position());
				writeBuffer.position(position + 17);
				return;
			} catch (BufferOverflowException e) {
				writeBuffer = grow(writeBuffer);
			}
		}
	}

	/**
	 * Quadruples the capacity up to 500000 bytes and doubles it beyond that, so 1400 becomes 5600.
	 * It copies the old buffer from zero up to its limit and restores the position.
	 */
	private ByteBuffer grow(ByteBuffer b) {
		int size = writeBuffer.capacity();
		int newSize = (size > 500000) ? size << 1 : size << 2;
		ByteBuffer n = ByteBuffer.allocate(newSize);
		int startPos = b.position();
		b.position(0);
		n.put(b);
		n.position(startPos);
		return n;
	}

	public static void noop() {

	}

	public final int writeTo(SocketChannel out) throws IOException {

		// Keeps encoding queued jobs while the buffer is drained or its data ends below 1400
		// bytes, so small messages are batched into one write. The loop stops when the outbox is
		// empty.
		while (!writeBuffer.hasRemaining()
				|| writeBuffer.limit() < MINIMUM_PIECE_SIZE) {
			
			RequestJob nextRequest = pollOutbound();

			if (nextRequest != null)
				encodeMessage(nextRequest);
			else
				break;

		}

		// isIdle can only be true if nothing was encoded above, so the keep-alive byte goes out
		// alone.
		if (isIdle())
			appendKeepAlive();

		int size = out.write(writeBuffer);
		if (size != 0)
			lastWrite = Time.millis();

		return size;
	}

	private static final int MINIMUM_PIECE_SIZE = 1400;

}
