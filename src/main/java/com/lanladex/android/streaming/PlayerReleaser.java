/*
 * Releases a player off the caller's thread: stops it, releases it through the base methods, marks
 * it released, then wakes any thread waiting on its monitor.
 */
package com.lanladex.android.streaming;

final class PlayerReleaser implements Runnable {

	final StreamingMediaPlayer player;
	PlayerReleaser(StreamingMediaPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		try {
			player.superStop();
		} catch (IllegalStateException e) {
			// was never started?
		}
		player.superRelease();
		player.released = true;
		player.releasing = false;
		synchronized (player) {
			player.notifyAll();
		}
		String message = "MediaPlayer released " + player.hashCode();
	}
}
