/*
 * Supplies the wait condition for RpcChannelHandler.awaitWritable: true while the handler's
 * channel is open.
 */
package com.lanladex.roof.client.rpc;

import sys.Condition2;

final class ChannelOpenCondition implements Condition2 {
	final RpcChannelHandler handler;
	ChannelOpenCondition(RpcChannelHandler handler){
		this.handler = handler;
	}
	
	@Override
	public final boolean test() {
		return this.handler.transport.getChannel().isOpen();
	}
};
