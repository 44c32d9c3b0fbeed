/*
 * Plays the tapped row: the adapter position is passed unchanged to the activity's playTrack as
 * the track index, and the row id is ignored.
 */
package com.lanladex.android.streaming;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements
AdapterView.OnItemClickListener {

	final BgAudioPlayerActivity activity;
	ItemClickListener(BgAudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		String message = "setOnItemClickListener pos:" + pos;
		activity.playTrack(pos);
	}
};
