/*
 * Reacts to audio focus changes for the music service. A gain resumes playback only if the
 * service's paused flag is set. A full or transient loss pauses a playing service and sets that
 * flag. A duckable loss keeps playing at volume 0.1 and also sets the flag.
 */
package com.lanladex.android.streaming;

import android.media.AudioManager;

import com.lanladex.android.GlobalFlags;

final class AudioFocusListener implements
AudioManager.OnAudioFocusChangeListener {

	final MusicService service;

	AudioFocusListener(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onAudioFocusChange(int fc) {
		if (GlobalFlags.debuggable) {
			String message = "audio focus changed: "
					+ MusicService.audioFocusToString(fc);
		}
		// Focus codes not listed here fall through the switch and change nothing.
		switch (fc) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			if (service.paused) {
				service.start();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus: pause playback
			if (service.isPlaying()) {
				service.paused = true;
				service.pause();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time: keep playing at a low volume
			if (service.currentPlayer.getPlayer() != null
					&& service.currentPlayer.getPlayer().isPlaying()) {
				service.paused = true;
				service.currentPlayer.getPlayer().setVolume(0.1f, 0.1f);
			}
			break;
		}
	}
};
