/*
 * Binder returned from onBind that gives clients the service object itself.
 */
package com.lanladex.android.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
	final LanladexService service;

	public ServiceBinder(final LanladexService service) {
		this.service = service;
	}

	public final LanladexService getService() {
		return service;
	}
}
