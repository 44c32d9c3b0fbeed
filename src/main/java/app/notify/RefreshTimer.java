/*
 * Requests a full subscription rebuild every ten minutes; the first request comes seven seconds
 * after the refresher is built.
 */
package app.notify;

import app.access.ElementKey;

final class RefreshTimer implements Runnable {
	final NotificationRefresher owner;

	RefreshTimer(NotificationRefresher owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.scheduleRefresh(ElementKey.FIRST_KEY);
		owner.context.getUserPool().submitAfter(600000L, this);
	}
}
