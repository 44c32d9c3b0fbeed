package com.lanladex.roof.client.remoteaccess.muxer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.roof.client.remoteaccess.muxer.messages.Close;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Connect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.ConnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Disconnect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.DisconnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Start;
import com.lanladex.roof.client.remoteaccess.muxer.messages.StartReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.SyncLost;
import com.lanladex.roof.client.remoteaccess.muxer.messages.SyncLostManagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Handler for the admin channel which is used for control messages between the a client and
 * the muxer.
 */
public class MuxerAdminHandler
	extends SimpleChannelHandler {
	
	/**
	 * Sent in the Start message when the admin channel connects.
	 */
	public static final int MUXER_API_VERSION = 1;
	
	private static final int APPLICATION_ID = 0x1234; // a constant tag which identifies the
													  // application at the remote side
	private static final Logger log = LoggerFactory.getLogger(MuxerAdminHandler.class);
	
	private MuxerHandler muxer; // the muxer which holds all other muxer data
	
	private Channel channel; // the channel (to the other side)
	
	private ChannelFuture startupFuture; // the future which will complete during startup
	
	final void setMuxer(MuxerHandler muxer) {
		this.muxer = muxer;
	}
	
	final void setStartupFuture(ChannelFuture startupFuture) {
		this.startupFuture = startupFuture;
	}
	
	/**
	 * The first request id is 1.
	 */
	private AtomicInteger requestIds = new AtomicInteger();
	
	/**
	 * Each entry is kept from the Connect until its ConnectReply; entries still unanswered are
	 * handled in shutdown.
	 */
	private Map<Integer, Connect> connectionRequests = new ConcurrentHashMap<Integer, Connect>();
	
	/**
	 * sends a request to connect to the remote server
	 */
	final void requestConnect(ChannelHandlerContext ctx, short remotePort) {
		// Port 0 is the admin channel's own local server. It is mapped to slot 0 directly, with no
		// Connect round trip.
		if (remotePort == 0) {
			initMapping((byte) 0, ctx);
		} else {
			int requestId = requestIds.incrementAndGet();
			Connect conMsg = new Connect(requestId, remotePort, APPLICATION_ID, ctx);
			connectionRequests.put(requestId, conMsg);
			// Masking logs the port as unsigned; 57000 is held in a short as -8536.
			log.debug("requesting connect to port {}", 0xFFFF & remotePort);
			channel.write(conMsg);
		}
	}
	
	final void shutdown() throws InterruptedException {
		log.debug("");
		// Close is written before the channel and any pending connect channels are dealt with.
		channel.write(new Close()).await();
		channel.close();
		// shutdown all pending connect requests
		for (Connect con : connectionRequests.values()) {
			con.getContext().getChannel().close();
			// Fails the handler's init future, so forwarders waiting on it wake and drop their
			// data, because their ConnectReply will never come.
			((LocalServerHandler) con.getContext().getHandler()).connectFailed();
		}
	}
	
	/**
	 * requests a disconnect of this slot
	 */
	public void disconnect(byte slot) {
		if (muxer.hasSlot(slot)) {
			log.debug("requesting disconnect of slot {}", slot);
			// Slot 0 is the admin mapping and is removed locally. Other slots are removed only
			// when a DisconnectReply or a Disconnect arrives.
			if (slot == 0) {
				muxer.removeSlot(slot);
			} else {
				if (channel.isConnected()) {
					// Sends the slot as unsigned; byte -56 goes out as 200.
					Disconnect disc = new Disconnect((short) (0xFF & slot));
					channel.write(disc);
				}
			}
		} else {
			log.debug("slot {} is already disconnected", slot);
		}
	}
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Must be set before anything is written, because requestConnect and disconnect use this
		// field.
		channel = ctx.getChannel();
		super.channelConnected(ctx, e);
		// start communication with remote server
		Start start = new Start(MUXER_API_VERSION, APPLICATION_ID, 0);
		channel.write(start);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof ConnectReply) {
			MuxerStatus status = toStatus(((ConnectReply) msg).getStatus());
			// Removed whatever the status, so failed requests don't stay in the map.
			Connect req = connectionRequests.remove(((ConnectReply) msg).getRequestId());
			if (req == null) {
				log.error("connect reply for unknown request {}, status {}",
					((ConnectReply) msg).getRequestId(), status);
			} else if (status == MuxerStatus.OK) {
				short slot = ((ConnectReply) msg).getSlot();
				// Narrowed to byte, so slot 200 is stored as -56. This matches the cast used for
				// Disconnect.
				initMapping((byte) slot, req.getContext());
				log.debug("connected slot {} to {}", slot, req.getContext().getChannel());
			} else {
				log.error("failed to connect to remote port {}, error {}", req.getContext()
					.getChannel(), status);
				((LocalServerHandler) req.getContext().getHandler()).connectFailed();
				req.getContext().getChannel().close();
			}
		} else if (msg instanceof StartReply) {
			MuxerStatus status = toStatus(((StartReply) msg).getStatus());
			log.debug("muxer started status {} server {}", status, ((StartReply) msg).getServer());
			if(status == MuxerStatus.OK) {
				startupFuture.setSuccess();
			} else {
				// Any status other than OK fails startup, including codes that toStatus maps to
				// GENERIC_ERROR.
				startupFuture.setFailure(new Exception());
			}
		} else if (msg instanceof Disconnect) {
			// Disconnect started by the remote side: the reply is OK only if a mapping existed and
			// was removed.
			byte slot = (byte) ((Disconnect) msg).getSlot();
			boolean status = muxer.removeSlot(slot);
			log.debug("disconnect request slot {} status {}", slot, status);
			// Status travels as the ordinal, so OK is 0 and GENERIC_ERROR is 1, the mapping
			// toStatus reverses.
			channel.write(new DisconnectReply(
				slot,
				status ? MuxerStatus.OK.ordinal() : MuxerStatus.GENERIC_ERROR.ordinal()));
		} else if (msg instanceof DisconnectReply) {
			byte slot = (byte) ((DisconnectReply) msg).getSlot();
			muxer.removeSlot(slot);
			log.debug("disconnect reply slot {}, status {}", slot, ((DisconnectReply) msg).getStatus());
		} else
			if (msg instanceof SyncLost || msg instanceof SyncLostManagement) {
				// Loss of sync is fatal. Message types not handled here are ignored.
				throw new Exception("muxer error " + msg);
		}
	}

	/**
	 * Maps a wire status to its ordinal constant; out-of-range values such as -1 or 5 become
	 * GENERIC_ERROR.
	 */
	private static MuxerStatus toStatus(int status) {
		MuxerStatus[] values = MuxerStatus.values();
		return status >= 0 && status < values.length ? values[status] : MuxerStatus.GENERIC_ERROR;
	}

	/**
	 * The slot is mapped before setSlot releases the handler's queued writes, so data for the slot
	 * can already be routed. ctx must belong to a LocalServerHandler.
	 */
	private void initMapping(byte slot, ChannelHandlerContext ctx) {
		muxer.mapSlot(slot, ctx.getChannel());
		((LocalServerHandler) ctx.getHandler()).setSlot(slot);
	}
	
	/**
	 * blocks until it is possible to send data via the forward channel
	 * @throws TimeoutException if the forward channel does not become writable within 60 seconds
	 */
	final void waitForWriteable() throws InterruptedException, TimeoutException {
		// 60000 ms is 60 seconds, and the wait restarts with each wakeup.
		muxer.waitUntilWriteable(60000);
	}
}
