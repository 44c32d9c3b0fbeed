/*
 * Connect request sent as a TLV message tagged CNTQ, with a request id, a port and an application
 * id, plus a Netty handler context that carries no TLV annotation.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

import org.jboss.netty.channel.ChannelHandlerContext;

@TLVMessage("CNTQ")
public class Connect {

	@TLVField(tag = "ID  ", index = 0)
	private int requestId;

	@TLVField(tag = "PORT", index = 1)
	private short port;

	@TLVField(tag = "APPN", index = 2)
	private int applicationId;
	
	/**
	 * Not annotated, unlike the three tagged fields; getContext returns whatever was passed to the
	 * constructor.
	 */
	private ChannelHandlerContext context;

	public Connect(int requestId, short port, int applicationId, ChannelHandlerContext context) {
		this.requestId = requestId;
		this.port = port;
		this.applicationId = applicationId;
		this.context = context;
	}
	
	public ChannelHandlerContext getContext() {
		return context;
	}

}
