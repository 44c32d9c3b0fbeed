/*
 * Forwards every media mounted or removed broadcast to checkExternalStorage, which alone decides
 * whether startup begins; the intent itself is not inspected.
 */
package com.lanladex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ExternalStorageReceiver extends BroadcastReceiver {

	final LanladexService service;

	ExternalStorageReceiver(final LanladexService service) {
		this.service = service;
	}

	public final void onReceive(final Context context, final Intent intent) {
		service.checkExternalStorage();
	}
}
