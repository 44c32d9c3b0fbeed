/*
 * Delivers one discovery event to listeners. The manager creates one with an event type and its
 * payload, then passes it to the listener set's dispatch. For each listener it is given, accept
 * casts it to IDiscoveryClient and calls the callback that matches the event.
 */
package com.lanladex.roof.client.discovery;

import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.discovery.Host;
import com.lanladex.roof.discovery.IDiscoveryClient;

import sys.Sink;

final class DiscoveryEventNotifier implements Sink {
	
	final JavaDiscoveryManager manager;
	
	private final DiscoveryEvent event;
	/**
	 * A Host for host events, a Device for device events, and null for NO_DEVICE_FOUND. If the
	 * payload does not match the event, the cast in accept throws ClassCastException.
	 */
	private final Object data;
	
	DiscoveryEventNotifier(JavaDiscoveryManager manager, DiscoveryEvent event, Object data) {
		this.manager = manager;
		this.event = event;
		this.data = data;
	}
	
	@Override
	public final void accept(Object listener) {
		IDiscoveryClient client = (IDiscoveryClient) listener;
		
		switch (event) {
		case HOST_APPEARED:
			client.hostAppeared((Host) data);
			break;
		case HOST_UPDATED:
			client.hostUpdated((Host) data);
			break;
		case HOST_DISAPPEARED:
			client.hostDisappeared((Host) data);
			break;
		case DEVICE_APPEARED:
			client.deviceAppeared((Device) data);
			break;
		case DEVICE_UPDATED:
			client.deviceUpdated((Device) data);
			break;
		case DEVICE_DISAPPEARED:
			client.deviceDisappeared((Device) data);
			break;
		case NO_DEVICE_FOUND:
			client.noDeviceFound();
			break;			
		}
	}

}
