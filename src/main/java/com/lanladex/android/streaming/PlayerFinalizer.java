/*
 * Runs on the thread started by StreamingMediaPlayer.finalize, reading the player's hash code for
 * a log message.
 */
package com.lanladex.android.streaming;

final class PlayerFinalizer implements Runnable {

	final StreamingMediaPlayer player;
	PlayerFinalizer(StreamingMediaPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		final int hashCode = player.hashCode();
		try {
			super.finalize();
		} catch (Throwable ignored) {
		}
		String message = "MediaPlayer finalized " + hashCode;
	}
}
