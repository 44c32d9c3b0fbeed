/*
 * Shuts down a StreamServer: it interrupts and joins the accept thread, then interrupts every
 * worker thread before joining any, so they stop in parallel, and finally closes and drops each
 * open input stream. An interrupt during any join ends the task early and skips the later steps.
 */
package com.lanladex.android.streaming;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stops the server thread and its worker threads and closes all open input streams.
 */
final class FileServerShutdownTask implements Runnable {
	final StreamServer server;

	/**
	 * @param server
	 */
	FileServerShutdownTask(StreamServer server) {
		this.server = server;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		try {
			server.serverThread.interrupt();
			server.serverThread.join();
			for (Thread thread : server.threads) {
				thread.interrupt();
			}
			for (Thread thread : server.threads) {
				thread.join();
			}
			server.threads.clear();
			// Held so that no other code locking the same list changes it while it is walked and
			// cleared.
			synchronized (server.openStreams) {
				for (InputStream stream : server.openStreams) {
					if (stream != null) {
						try {
							stream.close();
							String message = "closed inputstream " + stream.hashCode();
						} catch (IOException e) {
							Log.w("lanladex.streaming.NanoHTTPD",
									"error closing inputstream " + stream.hashCode(), e);
						}
					}
				}
				server.openStreams.clear();
			}
		} catch (InterruptedException e) {
		}
	}
}
