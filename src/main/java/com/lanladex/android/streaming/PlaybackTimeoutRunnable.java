/*
 * Watchdog for one player and stream: after sleeping 30 seconds it releases the service with the
 * timeout error. It does so only if the player is still unprepared, neither released nor
 * releasing, the service is not released and the stream is still current. An interrupt during the
 * wait ends it without any release.
 */
package com.lanladex.android.streaming;

import android.util.Log;

import com.lanladex.android.R;

final class PlaybackTimeoutRunnable implements Runnable {

	final MusicService service;
	final StreamingMediaPlayer player;
	final FileStreamServer stream;

	PlaybackTimeoutRunnable(MusicService service, StreamingMediaPlayer player, FileStreamServer stream) {
		this.service = service;
		this.player = player;
		this.stream = stream;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(30 * 1000);
			if (!player.isPrepared() && !player.isReleased() && !player.isReleasing()
					&& !service.released && stream.isCurrent()) {
				Log.w("lanladex.streaming.MusicService",
						"Timeout in MusicService. releasing. prepared:"
						+ player.isPrepared()
						+ " mediaPlayer.isReleased():"
						+ player.isReleased()
						+ " mediaPlayer.isReleasing():"
						+ player.isReleasing()
						+ " released:"
						+ service.lastError);
				service.release(service.getString(R.string.error_mediaplayer_timeout));
			}
		} catch (InterruptedException e) {
			/* no problem */
		}
	}
}
