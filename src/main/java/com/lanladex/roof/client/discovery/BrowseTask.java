/*
 * Runnable that makes the discovery handler send a browse message each time it runs.
 */
package com.lanladex.roof.client.discovery;

final class BrowseTask implements Runnable {
	
	final DiscoveryHandler handler;
	
	BrowseTask(DiscoveryHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.sendBrowseMessage();
	}

}
