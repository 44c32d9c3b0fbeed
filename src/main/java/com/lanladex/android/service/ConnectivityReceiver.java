/*
 * Listens for connectivity-change broadcasts for the service and refreshes its shared network
 * type. Only when that type actually changes does it post NETWORK_CONNECTED or
 * NETWORK_DISCONNECTED and update the device cache's connected flag.
 */
package com.lanladex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.event2.EventType;

final class ConnectivityReceiver extends BroadcastReceiver {

	final LanladexService service;

	ConnectivityReceiver(final LanladexService service) {
		this.service = service;
	}

	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			final boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// Read before updateNetworkType overwrites the static value. A broadcast that leaves
			// the type unchanged, such as a repeat for the same network, posts nothing.
			final int previousType = LanladexService.getNetworkType();
			service.updateNetworkType();
			if (LanladexService.getNetworkType() != previousType) {
				if (noConnectivity) {
					service.getApp().getEventManager().post(EventType.NETWORK_DISCONNECTED, null);
					if (service.getDeviceCache() != null) {
						service.getDeviceCache().setConnected(false);
					}
				} else {
					service.getApp().getEventManager().post(EventType.NETWORK_CONNECTED, null);
					if (service.getDeviceCache() != null) {
						service.getDeviceCache().setConnected(true);
					}
				}
			}
		}
	}
}
