/*
 * Logs at trace level that one block read finished, giving its handle and block number.
 * AsyncFileCache attaches it only when trace logging is enabled.
 */
package com.lanladex.roof.fileio.cache;

final class BlockFinishedLogger implements Runnable {

	final AsyncFileCache cache;
	private final int handle;
	private final int block;

	BlockFinishedLogger(AsyncFileCache cache, int handle, int block) {
		this.cache = cache;
		this.handle = handle;
		this.block = block;
	}

	@Override
	public final void run() {
		AsyncFileCache.log.trace("request block finished for handle {} block {}", handle, block);
	}
	
}
