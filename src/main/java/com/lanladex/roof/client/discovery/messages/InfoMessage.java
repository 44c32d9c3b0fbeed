package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * The devices that a host offers.
 */
@TLVMessage(intTag = 3)
public class InfoMessage {

	@TLVField(code = 1, index = 0)
	private DeviceInfo[] deviceInfos;

	public InfoMessage(DeviceInfo[] deviceInfos) {
		this.deviceInfos = deviceInfos;
	}

	InfoMessage() {
	}

	public DeviceInfo[] getDeviceInfos() {
		return deviceInfos;
	}
}
