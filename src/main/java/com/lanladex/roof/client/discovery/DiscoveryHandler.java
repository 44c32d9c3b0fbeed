/*
 * Runs the discovery protocol over a group of channels. It writes browse, announce, info and leave
 * messages to one configured send address. Hosts seen in incoming info messages are gathered into
 * tempHosts and handed to JavaDiscoveryManager in batches. A browse, whether received or sent
 * through sendAnnounceMessage, calls startUpdate. While updatePending is false, startUpdate clears
 * tempHosts and schedules an UpdateHostsTask 2 s later, and every call pushes a BrowseTask back to
 * 60 s ahead. Leave messages remove a host at once. The send and receive paths use ownHostId,
 * localDevices, sendAddress, executor and the manager without null checks, so the setters must run
 * first.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.discovery.messages.AnnounceMessage;
import com.lanladex.roof.client.discovery.messages.BrowseMessage;
import com.lanladex.roof.client.discovery.messages.DeviceInfo;
import com.lanladex.roof.client.discovery.messages.DiscoveryMessage;
import com.lanladex.roof.client.discovery.messages.HostId;
import com.lanladex.roof.client.discovery.messages.InfoMessage;
import com.lanladex.roof.client.discovery.messages.LeaveMessage;

import futures.Futures;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryHandler extends SimpleChannelHandler {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryHandler.class);
    private ScheduledExecutorService executor;
    private JavaDiscoveryManager javaDiscoveryManager;
    private HostId ownHostId;
    private DeviceInfo[] localDevices;
    /**
     * Holds the hosts gathered in the current update window, keyed by host id. Every access
     * synchronizes on the map itself, because Netty threads and scheduled tasks both reach it.
     */
    private HashMap<HostId, DiscoveryHost> tempHosts = new HashMap<HostId, DiscoveryHost>();
    /**
     * Incremented for each message this host originates and cast to short, so it wraps: 32768
     * becomes -32768.
     */
    private AtomicInteger sequenceNumber = new AtomicInteger();
    private InetSocketAddress sendAddress;
    private ChannelGroup channels = new DefaultChannelGroup();
    /**
     * Starts non-null, so the cancel calls never need a null check.
     */
    private Future<?> browseTask = Futures.immediateVoidFuture();

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof DiscoveryMessage) {
            DiscoveryMessage discovery = (DiscoveryMessage) e.getMessage();
            log.trace("received message {}", discovery);
            HostId sourceHostId = discovery.getHostId();
            for (Object message: discovery.getMessages()) {
                if (message instanceof InfoMessage) {
                    // An info message that arrives outside an update window is logged but still
                    // recorded below.
                    if (!updatePending.get()) log.info("received info message while not updating {}", discovery);
                    
                    HostId hostId = discovery.getHostId();
                    InfoMessage info = (InfoMessage) message;
                    SocketAddress addr = e.getRemoteAddress();
                    DiscoveryHost host;
                    // The get-or-create step runs under the map lock. Address and device adds
                    // happen outside it, because DiscoveryHost guards its own lists.
                    synchronized (tempHosts) {
                        host = tempHosts.get(hostId);
                        if (host == null) {
                            host = new DiscoveryHost(hostId);
                            tempHosts.put(hostId, host);
                        }
                    }
                    if (addr instanceof InetSocketAddress) host.addAddress(((InetSocketAddress) addr).getAddress());
                    for (DeviceInfo deviceInfo: info.getDeviceInfos()) {
                        // Only id, type and name come from the info entry; the description is
                        // empty and the flags are 0.
                        host.addDevice(new DiscoveryDevice(deviceInfo.getDeviceId(), deviceInfo.getDeviceType(), "", deviceInfo.getName(), 0));
                    }
                }
                else if (message instanceof BrowseMessage) {
                    startUpdate();
                    // Every browse opens or extends the update window, including one carrying this
                    // host's own id. Only browses from other hosts get a reply.
                    if (!ownHostId.equals(sourceHostId)) sendBrowseReply(discovery.getSequenceNumber(), e.getChannel());
                }
                else if (message instanceof LeaveMessage) {
                    HostId hostId = discovery.getHostId();
                    synchronized (tempHosts) {
                        tempHosts.remove(hostId);
                    }
                    // Removed immediately, without waiting for the next batch.
                    javaDiscoveryManager.removeHost(hostId);
                }
            }
        }
        super.messageReceived(ctx, e);
    }
    

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Throwable cause = e.getCause();
        // I/O failures, including NoRouteToHostException, are logged as warnings, and anything
        // else as an error.
        if (cause instanceof IOException || cause instanceof NoRouteToHostException) log.warn("discovery error", cause);
        else log.error("discovery error", cause);
    }
    
    private void updateHost(HostId hostId, InfoMessage info, SocketAddress addr) {
        DiscoveryHost host;
        synchronized (tempHosts) {
            host = tempHosts.get(hostId);
            if (host == null) {
                host = new DiscoveryHost(hostId);
                tempHosts.put(hostId, host);
            }
        }
        if (addr instanceof InetSocketAddress) host.addAddress(((InetSocketAddress) addr).getAddress());
        for (DeviceInfo deviceInfo: info.getDeviceInfos()) {
            host.addDevice(new DiscoveryDevice(deviceInfo.getDeviceId(), deviceInfo.getDeviceType(), "", deviceInfo.getName(), 0));
        }
    }

    private void removeHost(HostId hostId) {
        synchronized (tempHosts) {
            tempHosts.remove(hostId);
        }
        javaDiscoveryManager.removeHost(hostId);
    }
    
    /**
     * Writes one leave message with a fresh sequence number to each channel and cancels the browse
     * task without interrupting it. The channels stay open; detachChannels closes them.
     */
    public void shutdown() {
        DiscoveryMessage discovery = new DiscoveryMessage(ownHostId, (short) sequenceNumber.incrementAndGet());
        discovery.addMessage(new LeaveMessage());
        for (Channel channel : channels) {
            Channels.write(channel, discovery, sendAddress).addListener(new ReplyCompletionListener(this));
        }
        browseTask.cancel(false);
    }
    
    final ChannelGroupFuture detachChannels() {
    	// Unlike the other cancels, this one may interrupt a browse task that is already running.
    	browseTask.cancel(true);
        return channels.close();
    }
    
    public void sendAnnounceMessage() {
        DiscoveryMessage discovery = new DiscoveryMessage(ownHostId, (short) sequenceNumber.incrementAndGet());
        discovery.addMessage(new BrowseMessage());
        discovery.addMessage(new AnnounceMessage());
        discovery.addMessage(new InfoMessage(localDevices));
        // Starting the window locally clears tempHosts and schedules the batch, so info replies
        // arriving within 2 s are collected together.
        startUpdate();
        sendMessage(discovery);
    }

    public void sendBrowseMessage() {
        DiscoveryMessage discovery = new DiscoveryMessage(ownHostId, (short) sequenceNumber.incrementAndGet());
        discovery.addMessage(new BrowseMessage());
        discovery.addMessage(new InfoMessage(localDevices));
        sendMessage(discovery);
    }
    
    public void sendBrowseReply(short seqNo, Channel channel) {
        // Reuses the requester's sequence number instead of drawing a new one. The reply goes only
        // on the channel the browse arrived on, addressed to the configured send address rather
        // than to the sender.
        DiscoveryMessage discovery = new DiscoveryMessage(ownHostId, seqNo);
        discovery.addMessage(new InfoMessage(localDevices));
        Channels.write(channel, discovery, sendAddress);
    }

    private void sendMessage(DiscoveryMessage discovery) {
    	channels.write(discovery, sendAddress);
    }
    
    public void setDeviceId(DeviceId deviceId) {
        ownHostId = new HostId(deviceId);
    }

    final void setLocalDevices(List<DeviceInfo> localDevices) {
        // Copied into an array, so later changes to the caller's list do not alter outgoing info
        // messages.
        this.localDevices = localDevices.toArray(new DeviceInfo[localDevices.size()]);
    }

    public void setSendAddress(InetSocketAddress sendAddress) {
        this.sendAddress = sendAddress;
    }

    final void updateHosts() {
        synchronized (tempHosts) {
            // The manager receives a live view of the map, which is emptied right after the call
            // returns. It must copy whatever it keeps, and holding the lock ensures no info is
            // added between the hand-off and the clear.
            javaDiscoveryManager.updateHosts(tempHosts.values());
            tempHosts.clear();
        }
    }

    /**
     * Synchronized so that two concurrent browses cannot both cancel the same old task and leave
     * two tasks scheduled.
     */
    private synchronized void rescheduleBrowseTask() {
        browseTask.cancel(false);
        browseTask = executor.schedule(new BrowseTask(this), 60000, TimeUnit.MILLISECONDS);
    }
    

    AtomicBoolean updatePending = new AtomicBoolean();

    private void startUpdate() {
        // getAndSet lets only the first caller of a window clear and schedule the batch. For
        // example, a browse at t=0 s schedules the batch for t=2 s. A second browse at t=1 s
        // leaves that batch alone and only moves the browse task to t=61 s.
        if (!updatePending.getAndSet(true)) {
            synchronized (tempHosts) {
                tempHosts.clear();
            }
            executor.schedule(new UpdateHostsTask(this), 2000, TimeUnit.MILLISECONDS);
        }
        rescheduleBrowseTask();
    }

    final void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    final void setJavaDiscoveryManager(JavaDiscoveryManager javaDiscoveryManager) {
        this.javaDiscoveryManager = javaDiscoveryManager;
    }

    final void addChannel(Channel channel) {
        channels.add(channel);
    }
}
