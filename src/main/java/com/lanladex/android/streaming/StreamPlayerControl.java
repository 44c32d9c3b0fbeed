/*
 * Standard media controller contract plus stepping to the next and previous track.
 */
package com.lanladex.android.streaming;

import android.widget.MediaController;

public interface StreamPlayerControl extends MediaController.MediaPlayerControl {

	public void nextTrack();
	public void previousTrack();

}
