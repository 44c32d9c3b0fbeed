package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

import java.util.List;

/**
 * The devices that a host offers.
 */
@TLVMessage(intTag = 3)
public class InfoMessage {

	@TLVField(code = 1, index = 0)
	private List<DeviceInfo> deviceInfos;

	public InfoMessage(List<DeviceInfo> deviceInfos) {
		this.deviceInfos = deviceInfos;
	}

	InfoMessage() {
	}

	public List<DeviceInfo> getDeviceInfos() {
		return deviceInfos;
	}
}
