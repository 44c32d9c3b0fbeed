/*
 * Netty event loop for msgpack-rpc that makes sessions use RoofTcpClientTransport and supplies a
 * channel factory for in-process local addresses. It also keeps a per-class cache of RPC method
 * tables. The cache map has no locking of its own; MessagePackInvoker.loadMethods synchronizes on
 * the loop around lookup and insert.
 */
package com.lanladex.roof.client.rpc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;

import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;

import org.msgpack.MessagePack;
import org.msgpack.rpc.Client;
import org.msgpack.rpc.Session;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.loop.netty.NettyEventLoop;
import org.msgpack.rpc.transport.ClientTransport;

public class RoofEventLoop extends NettyEventLoop {
	
	private Map<Class<?>, List<RpcCallInfo>> interfacesCache = new HashMap<Class<?>, List<RpcCallInfo>>();
	private ChannelFactory localClientChannelFactory = new DefaultLocalClientChannelFactory();

	public RoofEventLoop(ExecutorService bossExecutor, ExecutorService workerExecutor, ScheduledExecutorService timer, MessagePack msgpack) {
		super(bossExecutor, workerExecutor, timer, msgpack);
		
		
	}

	@Override
	protected ClientTransport openTcpTransport(TcpClientConfig config, Session session){
		// The session is cast to Client, which RoofTcpClientTransport needs for its address and
		// message handler.
		return new RoofTcpClientTransport(config, (Client)session, this);
	}
	
	public ChannelFactory getLocalClientFactory(){
		return this.localClientChannelFactory;
	}
	
	public List<RpcCallInfo> lookupInterface(Class<?> cls){
		return this.interfacesCache.get(cls);
		
	}
	
	public void addInterface(Class<?> cls, List<RpcCallInfo> methods){
		this.interfacesCache.put(cls, methods);
	}
	
    @Override
    public void shutdown() {
    	
    	try{
    		// Releases the client channel factory before the parent shutdown. A ChannelException
    		// here is ignored so that super.shutdown still runs.
    		this.getClientFactory().releaseExternalResources();
    	}catch (ChannelException e){
    		
    	}
    	
        super.shutdown();
    }
}
