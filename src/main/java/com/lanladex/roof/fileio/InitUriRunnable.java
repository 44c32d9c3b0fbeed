/*
 * Runs after resolveURI_async finishes, whether it succeeded or failed, and records its URI as
 * initUri only if no URI is stored yet.
 */
package com.lanladex.roof.fileio;

final class InitUriRunnable implements Runnable {
	private final String uri;
	final StatePreservingFileIO io;
	InitUriRunnable(StatePreservingFileIO instance, String uri) {
		this.io = instance;
		this.uri = uri;
	}
	
	public final void run() {
		if (io.initUri ==null) io.initUri = uri;
	}
}
