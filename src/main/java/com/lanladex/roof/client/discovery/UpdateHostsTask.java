/*
 * Runnable that makes the handler update its hosts.
 */
package com.lanladex.roof.client.discovery;

final class UpdateHostsTask implements Runnable {
	
	final DiscoveryHandler handler;
	
	UpdateHostsTask(DiscoveryHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.updateHosts();
		// The flag is cleared only after updateHosts returns, so it stays set while the update
		// runs.
		handler.updatePending.set(false);
	}

}
