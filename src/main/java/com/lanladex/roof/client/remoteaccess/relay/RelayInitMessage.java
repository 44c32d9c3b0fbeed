/*
 * Message with byte tag 0x1f that RelayInitiator writes when the channel connects, carrying a
 * DeviceId under SEND and a long session id under SESS.
 */
package com.lanladex.roof.client.remoteaccess.relay;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage(byteTag = 0x1f)
public class RelayInitMessage {

	@TLVField(tag = "SEND", index = 0)
	private DeviceId deviceId;
	
	@TLVField(tag = "SESS", index = 1)
	private long sessionId;

	public RelayInitMessage(DeviceId deviceId, long sessionId) {
		super();
		this.deviceId = deviceId;
		this.sessionId = sessionId;
	}

}
