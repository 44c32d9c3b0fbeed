package net.talletra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import sys.ArrayUtils;
import sys.Time;

/**
 * A probe which wraps a channel and keeps state of the write and reads.
 */
public final class ConnectProbe
{
	/**
	 * Sequence sent at the start of the connection.
	 */
	public static final byte[] requestBytes = { (byte) 0xfe, 0x18, 0, 0, (byte) 0xff, 0, 0, (byte) 0xff, 0, 0, 0, 0x01, 0x01, 0, 0x01, 0, (byte) 0x54, (byte) 0xff };
	/**
	 * Reply expected from the server.
	 */
	public static final byte[] expectedReply = { (byte) 0xfe, 0x08, 0, 0, (byte) 0xff, 0, 0, (byte) 0xfe, 0, 0, 0, 0x01, 0, (byte) 0xff, 0, (byte) 0xff, (byte) 0x45, (byte) 0xfe };
	/**
	 * Each probe owns one socket. closeOthers and describeProbes reach the socket through this
	 * probe.
	 */
	private final SocketChannel channel;
	private final long startedAt;
	private long completedAt = 0L;
	private int writeCount = 0;
	private int readAttempts = 0;
    private int readCount = 0;
	/**
	 * Each probe has its own position over the shared request bytes, so concurrent probes don't
	 * disturb each other's writes.
	 */
	private final ByteBuffer requestBuffer = ByteBuffer.wrap(requestBytes);
	/**
	 * Sized to the expected reply, so the comparison is made only once exactly that many bytes
	 * have arrived.
	 */
	private final ByteBuffer replyBuffer = ByteBuffer.allocate(expectedReply.length);
    private IOException failure = null;
	
	public ConnectProbe(SocketChannel channel) {
		this.channel = channel;
		assert this.channel != null;
		startedAt = Time.nanoTime();
	}
	
	public final SocketChannel getChannel() {
		return channel;
	}
	
	/**
	 * Makes progress in sending the probe (write) or reading the response (read).
	 * May only be invoked when {@link SocketChannel#finishConnect()} has been called after last call.
	 * @return true when the last step has been taken, false to do another step
	 * @throws IOException
	 */
	public final boolean step() throws IOException {
		if (failure != null) throw failure;
		// Once completed, later calls return true without further I/O.
		if (completedAt == 0L) try {
			if (requestBuffer.hasRemaining()) {
				writeCount++;
				// A write may be partial. The remaining request bytes go out on later steps.
				channel.write(requestBuffer);
			}
			if (replyBuffer.hasRemaining()) {
				readAttempts++;
				final int read = channel.read(replyBuffer);
				if (read < 0) throw new IOException("End of stream before full probe reply");
				if (read != 0) readCount++;
				if (replyBuffer.hasRemaining()) {
					// The reply is still incomplete, so the caller must call finishConnect and
					// step again.
					return false;
				}
				final byte[] reply = replyBuffer.array();
				// The whole reply buffer is compared byte for byte with expectedReply.
				if (!ArrayUtils.equalBytes(reply, expectedReply)) {
					throw new IOException("Got invalid probe: "+Arrays.toString(reply));
				}
                completedAt = Time.nanoTime();
			} else {
				return false;
			}
		} catch (IOException e) {
			// The failure is kept, so every later call rethrows the same exception and isFinished
			// reports true.
			failure = e;
			throw e;
		}
		return true;
	}
	
	public final boolean isFinished() {
		return failure != null || completedAt != 0L;
	}

	@Override
	public final String toString() {
		if (failure != null) return "probe failed: "+failure;
        if (completedAt != 0L) return "probe ok; took "+ChannelConnector.formatDuration(completedAt - startedAt)
                +(writeCount == 1 ? "" : ", "+writeCount+" writes")
                +(readCount == 1 ? "": ", "+readCount+" reads");
		return "probe ongoing, "+writeCount+" writes, "+readCount+" reads, "+readAttempts+" attempted reads"
			+", so far";
	}
}
