/*
 * Reply tagged STRR with a status, a server number and a server version; it has no constructor or
 * setters, so its fields stay 0 unless set from outside.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage("STRR")
public class StartReply {

	@TLVField(tag = "STTS", index = 0)
	private int status;

	@TLVField(tag = "SRVN", index = 1)
	private int server;

	@TLVField(tag = "SRVV", index = 2)
	private int serverVersion;

	public int getStatus() {
		return status;
	}

	public int getServer() {
		return server;
	}

	public int getServerVersion() {
		return serverVersion;
	}

}
