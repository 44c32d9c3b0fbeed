package com.lanladex.roof.client.remoteaccess.muxer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.roof.client.remoteaccess.muxer.messages.DataMessage;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * SimpleChannelHandler to connect the LocalServer with the muxer.<br>
 * In outgoing direction this class requests an admin connect to a predefined port and sends the
 * packets to the muxer.
 */
public class LocalServerHandler
	extends SimpleChannelHandler
{
	
	/**
	 * Handler for one accepted local connection; it relays that connection's data into the muxer
	 * slot assigned by the remote side.
	 */
	private static final Logger log = LoggerFactory.getLogger(LocalServerHandler.class);
	
	/**
	 * Stays -1 until setSlot is called, which happens at most once per handler.
	 */
	private byte slot = -1; // not initialized
	
	
	private Channel forwardChannel;
	
	private MuxerAdminHandler admin;
	
	private short remotePort;
	
	/**
	 * Some messages are sent during the channel setup via the forwardChannel.<br>
	 * Such messages can be sent to the forwardChannel but really arrive the muxer
	 * after all setup messages were sent via the adminChannel. Therefore this messages are
	 * wrapped in a ChannelFuture which is only completed when them muxer gives the ok to
	 * start personal communication with a LocalServer.
	 */
	private ChannelFuture initFuture;
	
	
	public LocalServerHandler(Channel forwardChannel, MuxerAdminHandler admin, short remotePort) {
		this.forwardChannel = forwardChannel;
		this.admin = admin;
		this.remotePort = remotePort;
		// The future is not cancellable and is completed only by setSlot.
		this.initFuture = Channels.future(forwardChannel, false);
	}
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		log.debug("channelConnected slot {}", slot);
		// Port 0 gets slot 0 mapped at once; any other port gets its slot later, when the
		// ConnectReply arrives.
		admin.requestConnect(ctx, remotePort);
		super.channelConnected(ctx, e);
	}
	
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		log.debug("channel disconnected for slot {}", slot);
		// If no slot was ever assigned, slot is still -1, and unless -1 is mapped this only logs.
		admin.disconnect(slot);
		super.channelDisconnected(ctx, e);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws InterruptedException, TimeoutException {
		log.trace("messageReceived for slot {} msg {}", slot, e.getMessage());
		forwardMessage(e);
	}
	
	/**
	 * write lock which serializes the forwarding of incoming messages.
	 */
	private ReentrantLock forwardLock = new ReentrantLock(true);
	
	/**
	 * forwards the message to the forwardChannel. The message is splitted into smaller
	 * parts if necessary.
	 * @throws TimeoutException if the forward channel does not become writable in time
	 */
	private void forwardMessage(MessageEvent e) throws InterruptedException, TimeoutException {
		// The lock is fair and per handler, so chunks of different messages from this connection
		// never interleave.
		forwardLock.lock();
		try {
			initFuture.await();
			// a refused connect leaves no slot to send to
			if (!initFuture.isSuccess()) {
				return;
			}
			ChannelBuffer filledBuffer = (ChannelBuffer) e.getMessage();
			while (filledBuffer.readable() == true) {
				// Each chunk has at most MAX_PAYLOAD_SIZE bytes. For example, 10000 readable bytes
				// are sent as 4080, 4080 and 1840.
				ChannelBuffer b = filledBuffer.readSlice(Math.min(filledBuffer.readableBytes(), MuxerEncoder.MAX_PAYLOAD_SIZE));
				if (log.isTraceEnabled()) {
					log.trace("sending to slot {}, payload: {}", slot, b.toString(CharsetUtil.UTF_8));
				}
				// This is checked before every chunk, so a slow forward channel throws
				// TimeoutException here.
				this.admin.waitForWriteable();
				
				forwardChannel.write(new DataMessage(slot, b));
			}
		} finally {
			forwardLock.unlock();
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// A closed channel is expected during teardown, so it is logged at a lower level than
		// other errors.
		if (!(e.getCause() instanceof ClosedChannelException)) {
			log.error("error in local server for slot " + slot, e.getCause());
			if (e.getCause() instanceof TimeoutException) {
				ctx.getChannel().close();
			}
		} else {
			log.debug("channel closed for slot {} discarding packet", slot);
		}
	}
	
	/**
	 * sets the given Slot and completes the initFuture
	 */
	public void setSlot(byte slot) {
		// A second call trips this assertion only when assertions are enabled.
		assert this.slot == -1;
		this.slot = slot;
		initFuture.setSuccess();
	}
	
	/**
	 * fails the initFuture when the remote side refused the connect, or the muxer shut down
	 * before its reply
	 */
	void connectFailed() {
		initFuture.setFailure(new Exception("connect refused"));
	}
}
